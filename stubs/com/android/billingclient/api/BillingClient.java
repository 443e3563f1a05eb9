/* Stand-in for Play Billing 1.x's client (com.android.billingclient, served by no registry). The
 * store is not rebuilt: product details come from a local catalogue JSON file named by the system
 * property "billing.catalogue.file" (default stubs/data/catalogue.json), and every answer is
 * posted to the main looper. A purchase answers USER_CANCELED (nothing is paid) unless a test has
 * called succeedNextPurchaseForTest(). */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    /**
     * Only these four codes are defined here, while Play Billing 1.x also has others such as
     * SERVICE_DISCONNECTED (-1).
     */
    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
    }

    public interface SkuType {
        String SUBS = "subs";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * There is no check here, unlike Play Billing 1.x, whose build() throws
         * IllegalArgumentException when no listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static volatile boolean nextPurchaseSucceeds;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: the next purchase of a catalogue product is paid instead of cancelled. */
    public static void succeedNextPurchaseForTest() {
        nextPurchaseSucceeds = true;
    }

    /**
     * This always answers OK, unlike Play Billing, which binds to the store service and can report
     * a failed setup.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /** Answers the catalogue's details of the asked SKUs of the asked type; ERROR when there is no catalogue. */
    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> result = new ArrayList<>();
                try {
                    for (JSONObject product : catalogue()) {
                        if (params.getSkusList().contains(product.getString("productId"))
                                && params.getSkuType().equals(product.optString("type", SkuType.SUBS))) {
                            result.add(new SkuDetails(product.toString()));
                        }
                    }
                } catch (Exception e) {
                    Log.w("BillingClient", "no catalogue", e);
                    responseListener.onSkuDetailsResponse(BillingResponse.ERROR, null);
                    return;
                }
                responseListener.onSkuDetailsResponse(BillingResponse.OK, result);
            }
        });
    }

    /** The flow answers the purchases listener later: ITEM_UNAVAILABLE for a SKU outside the catalogue. */
    public int launchBillingFlow(Activity activity, final BillingFlowParams params) {
        final boolean paid = nextPurchaseSucceeds;
        nextPurchaseSucceeds = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean known = false;
                try {
                    for (JSONObject product : catalogue()) {
                        known |= params.getSku().equals(product.getString("productId"));
                    }
                } catch (Exception e) {
                    Log.w("BillingClient", "no catalogue", e);
                }
                if (!known) {
                    listener.onPurchasesUpdated(BillingResponse.ITEM_UNAVAILABLE, null);
                } else if (paid) {
                    Purchase purchase = new Purchase(params.getSku(), SkuType.SUBS.equals(params.getSkuType()));
                    listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
                } else {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                }
            }
        });
        // This is always OK, even before startConnection, unlike Play Billing 1.x, which returns
        // SERVICE_DISCONNECTED when the client is not ready.
        return BillingResponse.OK;
    }

    private static List<JSONObject> catalogue() throws Exception {
        File file = new File(System.getProperty("billing.catalogue.file", "stubs/data/catalogue.json"));
        JSONArray products = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("products");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            list.add(products.getJSONObject(i));
        }
        return list;
    }
}
