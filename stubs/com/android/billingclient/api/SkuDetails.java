/* Stand-in for Play Billing 1.x's product details (com.android.billingclient, served by no
 * registry), read from one product of the catalogue JSON. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    /** The formatted price, currency symbol included, e.g. "$11.99". */
    public String getPrice() {
        return json.optString("price");
    }

    /** The price in millionths of the currency unit. */
    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    /** ISO 8601 period, e.g. "P1M"; empty for a one-time product. */
    public String getSubscriptionPeriod() {
        return json.optString("subscriptionPeriod");
    }

    public String getFreeTrialPeriod() {
        return json.optString("freeTrialPeriod");
    }

    public String getIntroductoryPrice() {
        return json.optString("introductoryPrice");
    }

    public String getIntroductoryPriceAmountMicros() {
        return json.optString("introductoryPriceAmountMicros");
    }
}
