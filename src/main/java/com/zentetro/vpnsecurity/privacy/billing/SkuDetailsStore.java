/*
 * Caches SkuDetails in a static map keyed by SKU: save overwrites any entry with the same SKU, and
 * entries last as long as the process.
 */
package com.zentetro.vpnsecurity.privacy.billing;

import android.content.Context;

import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the latest product details the store answered, by SKU, for the running app.
 */
public class SkuDetailsStore {
    private static final Map<String, SkuDetails> details = new HashMap<>();

    public static synchronized void save(Context context, List<SkuDetails> skuDetailsList) {
        // Synchronized on the class, so saves from several threads do not interleave in the map.
        for (SkuDetails each : skuDetailsList) {
            details.put(each.getSku(), each);
        }
    }
}
