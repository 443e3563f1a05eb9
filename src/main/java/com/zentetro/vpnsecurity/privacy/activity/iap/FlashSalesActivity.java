/*
 * Shows a promotional subscription offer whose texts and product id all come from the launching
 * intent, and passes the purchase to the BillingAgent. onCreate inflates the layout and binds the
 * extras, then fetches the agent. goPremium later needs productId and entrance from the binding
 * step and the agent from onCreate. The activity registers itself as the agent's dismiss listener,
 * so closing the billing flow reports to UpgradeHelper and finishes the page; onDestroy clears
 * that listener again.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;


import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.stat.StatAgent;

import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.activity.BaseActivity;
import com.zentetro.vpnsecurity.privacy.billing.BillingAgent;
import com.zentetro.vpnsecurity.privacy.utils.AppUtils;
import com.zentetro.vpnsecurity.privacy.utils.UpgradeHelper;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

import java.util.HashMap;
import java.util.Map;

public class FlashSalesActivity extends BaseActivity implements DialogInterface.OnDismissListener {
    /**
     * Set only once every required extra is present; goPremium passes it to the purchase call as a
     * "subs" product.
     */
    private String productId;
    /**
     * Optional source tag read from the intent; it may stay null, and then the click event is
     * skipped.
     */
    private String entrance;
    private BillingAgent billingAgent;

    /**
     * Finishes the page before touching any view when the intent is null or any of the six texts
     * is null or empty, so no half-filled offer is bound. The show event is sent only after every
     * view is filled.
     */
    private void bindIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String title = intent.getStringExtra("title");
        String description = intent.getStringExtra("description");
        String productId = intent.getStringExtra("product_id");
        String actionText = intent.getStringExtra("action_text");
        String dismissText = intent.getStringExtra("dismiss_text");
        String announcement = intent.getStringExtra("announcement");

        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(description) || TextUtils.isEmpty(productId)
                || TextUtils.isEmpty(actionText) || TextUtils.isEmpty(dismissText) || TextUtils.isEmpty(announcement)) {
            finish();
            return;
        }

        TextView titleView = findViewById(R.id.flashSalesTitle);
        titleView.setText(title);

        TextView descriptionView = findViewById(R.id.flashSalesDescription);
        descriptionView.setText(description);

        TextView goPremium = findViewById(R.id.goPremium);
        goPremium.setText(actionText);

        TextView dismiss = findViewById(R.id.dismiss);
        dismiss.setText(dismissText);

        TextView announcementText = findViewById(R.id.announcement);
        announcementText.setText(announcement);

        this.productId = productId;
        this.entrance = intent.getStringExtra("entrance");

        Map<String, String> properties = new HashMap<>();
        // entrance is not checked here, so the show event can carry a null value.
        properties.put("entrance", entrance);
        StatAgent.onEvent(this, "vip_buy_guide_show", properties);
    }

    private void reportVipBuyClick() {
        // With no source tag no click is reported at all, but goPremium still starts the purchase.
        if (TextUtils.isEmpty(entrance)) {
            return;
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("vip_type", productId);
        properties.put("vpn_connected", String.valueOf(VpnAgent.getInstance(this).isConnected()));
        properties.put("source", entrance);
        AppUtils.sendEvent(this, "vip_buy_click", properties);
    }

    public void closePage(View view) {
        try {
            finish();
        } catch (Throwable e) {
            Crashlytics.logException(e);
        }
    }

    public void goPremium(View view) {
        reportVipBuyClick();
        // Registered before purchase so that dismissing the billing flow reaches onDismiss on this
        // activity.
        billingAgent.setOnDismissListener(this);
        billingAgent.setEntrance(entrance);
        billingAgent.purchase(productId, "subs");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash_sales);
        bindIntentExtras();
        billingAgent = BillingAgent.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        // Clears the listener so the agent no longer holds this destroyed activity.
        billingAgent.setOnDismissListener(null);
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            UpgradeHelper.onPurchaseDialogDismissed(this, "flash_sales");
            finish();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
