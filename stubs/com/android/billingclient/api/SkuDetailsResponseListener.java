/* Stand-in for Play Billing 1.x (com.android.billingclient, served by no registry): hears the
 * product details a query found. */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
