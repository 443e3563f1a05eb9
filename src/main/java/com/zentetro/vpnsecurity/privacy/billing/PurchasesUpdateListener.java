/*
 * Gets from BillingAgent the purchases of a flow that answered OK with a non-null list.
 */
package com.zentetro.vpnsecurity.privacy.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Hears the purchases a finished purchase flow bought.
 */
public interface PurchasesUpdateListener {
    void onPurchasesUpdated(List<Purchase> purchaseList);
}
