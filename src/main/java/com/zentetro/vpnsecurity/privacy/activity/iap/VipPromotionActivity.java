/*
 * Builds the promotion page from its launch intent alone: three price strings fill the price,
 * saving and origin-price lines, and the promotion_id extra is kept for the buy button. Taking the
 * BillingAgent with this activity makes it the one the purchase flow starts from.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;


import com.zentetro.vpnsecurity.privacy.activity.BaseActivity;
import com.zentetro.vpnsecurity.privacy.billing.BillingAgent;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

/**
 * Promotion offered on leaving the premium page: shows the promotion price, the saving and the
 * regular price it is given, and buys the promotion product.
 */
public class VipPromotionActivity extends BaseActivity {
    private String promotionId;
    private BillingAgent billingAgent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_promotion);
        Intent intent = getIntent();
        // A trial promotion is free at first; its price is what follows the trial.
        int priceText = intent.getBooleanExtra("is_trial", false) ? R.string.vip_text_promotion_trial_price : R.string.vip_text_price_per_month;
        ((TextView) findViewById(R.id.promotionPrice)).setText(getString(priceText, intent.getStringExtra("promotion_price")));
        ((TextView) findViewById(R.id.promotionSavedPercent)).setText(getString(R.string.vip_text_money_saved_percent, intent.getStringExtra("saved_percent")));
        ((TextView) findViewById(R.id.promotionOriginPrice)).setText(getString(R.string.vip_text_origin_price, intent.getStringExtra("origin_price")));
        promotionId = intent.getStringExtra("promotion_id");
        billingAgent = BillingAgent.getInstance(this);
    }

    public void buyPromotion(View view) {
        // Set before purchase, because BillingAgent reports the entrance with the purchase result.
        billingAgent.setEntrance("promotion");
        // "subs" asks the billing flow for a subscription product.
        billingAgent.purchase(promotionId, "subs");
    }

    public void closePage(View view) {
        // Closing buys nothing; it only finishes this page.
        finish();
    }
}
