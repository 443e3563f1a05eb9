/* Stand-in for Play Billing 1.x (com.android.billingclient, served by no registry): hears how a
 * purchase flow ended; the purchases are null unless it is OK. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
