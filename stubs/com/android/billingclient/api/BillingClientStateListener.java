/* Stand-in for Play Billing 1.x (com.android.billingclient, served by no registry): hears that the
 * client has connected. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);
}
