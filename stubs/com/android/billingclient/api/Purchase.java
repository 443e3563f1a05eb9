/* Stand-in for Play Billing 1.x's purchase (com.android.billingclient, served by no registry). */
package com.android.billingclient.api;

public class Purchase {
    private final String sku;
    private final boolean autoRenewing;

    /**
     * Play Billing builds it from purchase JSON and a signature.
     */
    Purchase(String sku, boolean autoRenewing) {
        this.sku = sku;
        this.autoRenewing = autoRenewing;
    }

    public String getSku() {
        return sku;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
