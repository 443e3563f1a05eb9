/*
 * Wraps one BillingClient for the whole app. The constructor starts the connection;
 * onBillingSetupFinished marks the agent ready and calls the ready listeners. purchase shows a
 * progress dialog on the last activity given to getInstance and launches the flow;
 * onPurchasesUpdated closes that dialog, sends a stats event for every result, and only on success
 * tells the purchases listener and refreshes the user info. The purchases and dismiss listeners
 * are single fields, so each set replaces the one before.
 */
package com.zentetro.vpnsecurity.privacy.billing;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.stat.StatAgent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.crashlytics.android.Crashlytics;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One billing client for the app, connected once. Purchases start from the activity that asked
 * for the agent last, while a billing-process dialog shows on it.
 */
public class BillingAgent implements BillingClientStateListener, PurchasesUpdatedListener {
    private static BillingAgent instance;

    private Context context;
    private BillingClient billingClient;
    /**
     * Held weakly so the app-wide agent never keeps a closed activity alive; purchase checks for
     * null.
     */
    private WeakReference<AppCompatActivity> activityRef;
    /**
     * Set only by a successful setup and never cleared.
     */
    private boolean ready = false;
    private List<BillingReadyListener> readyListeners = new ArrayList<>();
    private PurchasesUpdateListener purchasesUpdateListener;
    private DialogInterface.OnDismissListener dismissListener;
    private AlertDialog processDialog;
    private String entrance;
    private String purchasingSku;

    private BillingAgent(Context context) {
        this.context = context;
        billingClient = BillingClient.newBuilder(context).setListener(this).build();
        // Setup is asynchronous; its answer comes to onBillingSetupFinished, and ready stays false
        // until then.
        billingClient.startConnection(this);
    }

    /**
     * One agent per application; it remembers the given activity as the one purchases start from.
     */
    public static synchronized BillingAgent getInstance(AppCompatActivity activity) {
        // Rebuilt, with a new client, when no agent exists or it was built for another application
        // context.
        if (instance == null || instance.context != activity.getApplicationContext()) {
            instance = new BillingAgent(activity.getApplicationContext());
        }
        // Replaced on every call, whether the agent is new or not.
        instance.activityRef = new WeakReference<>(activity);
        return instance;
    }

    /**
     * A listener added after the client is ready hears at once.
     */
    public void addBillingReadyListener(BillingReadyListener listener) {
        readyListeners.add(listener);
        if (ready) {
            // A listener added before setup is called from onBillingSetupFinished instead.
            listener.onBillingReady();
        }
    }

    public void removeBillingReadyListener(BillingReadyListener listener) {
        readyListeners.remove(listener);
    }

    public void setPurchasesUpdateListener(PurchasesUpdateListener listener) {
        purchasesUpdateListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * The page or guide a purchase starts from, sent with the purchase's stats event.
     */
    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public void querySkuDetails(String type, List<String> skuList, SkuDetailsResponseListener listener) {
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType(type).build(), listener);
    }

    public void purchase(String sku, String type) {
        AppCompatActivity activity = activityRef.get();
        if (activity == null) {
            // With the activity gone the purchase is dropped: no dialog and no flow.
            return;
        }
        purchasingSku = sku;
        // Cannot be cancelled by the user, so it stays until onPurchasesUpdated dismisses it.
        processDialog = new AlertDialog.Builder(activity).setView(R.layout.layout_billing_process).setCancelable(false).create();
        try {
            processDialog.show();
        } catch (Exception e) {
            // A failed show is only logged; the billing flow is launched regardless.
            Crashlytics.logException(e);
        }
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(sku).setType(type).build());
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        // Any other response leaves ready false, so listeners are never called.
        if (responseCode == BillingClient.BillingResponse.OK) {
            ready = true;
            // A copy, since a listener may add or remove listeners while it hears.
            for (BillingReadyListener listener : new ArrayList<>(readyListeners)) {
                listener.onBillingReady();
            }
        }
    }

    /**
     * Whatever the flow answered, the dialog goes and the dismiss listener hears it.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Null when no dialog is open, so the dismiss listener is called only for a dialog this
        // agent showed.
        if (processDialog != null) {
            try {
                processDialog.dismiss();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            if (dismissListener != null) {
                // Called directly because the dialog has no dismiss listener of its own.
                dismissListener.onDismiss(processDialog);
            }
            processDialog = null;
        }

        // Sent for every response code, cancels included; sku and source are whatever the last
        // purchase and setEntrance left, or null.
        Map<String, String> params = new HashMap<>();
        params.put("sku", purchasingSku);
        params.put("result", String.valueOf(responseCode));
        params.put("source", entrance);
        StatAgent.onEvent(context, "vip_purchase_result", params);

        // Only success with a purchase list tells the listener and asks the VpnAgent to refresh
        // the user info, so the VIP state can change.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            if (purchasesUpdateListener != null) {
                purchasesUpdateListener.onPurchasesUpdated(purchases);
            }
            VpnAgent.getInstance(context).refreshUserInfo(true);
        }
    }
}
