/*
 * Variant of the subscription page that loads one of two test layouts, chosen by the launching
 * intent, and otherwise relies on BaseVipActivity. Its refreshVipState toggles the same sections
 * and fills the same status, plan and expiry fields as the general page, but leaves the benefit
 * icons as the layout defines them.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import co.allconnected.lib.model.VipInfo;
import co.allconnected.lib.utils.UserStore;

import com.zentetro.vpnsecurity.privacy.utils.UpgradeHelper;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IapLayoutTestActivity extends BaseVipActivity {

    @Override
    protected int layoutResId() {
        // A mode of exactly test_1 selects the first layout. Any other value, a missing extra or a
        // null intent falls through to the second layout.
        Intent data = getIntent();
        if (data != null && TextUtils.equals(data.getStringExtra("mode"), "test_1")) {
            return R.layout.activity_iap_test1;
        }

        return R.layout.activity_iap_test2;
    }

    @Override
    protected void refreshVipState() {
        // Both test layouts must contain noCommitmentTextView, since both branches use it without
        // a null check.
        TextView cancelAnyTimeTextView = findViewById(R.id.noCommitmentTextView);
        if (UserStore.isVip()) {
            benefitsLayout.setVisibility(View.INVISIBLE);
            priceLayout.setVisibility(View.INVISIBLE);
            trialLayout.setVisibility(View.INVISIBLE);
            cancelAnyTimeTextView.setVisibility(View.INVISIBLE);
            subscriptionLayout.setVisibility(View.VISIBLE);
            cancelHintText.setVisibility(View.INVISIBLE);
            purchaseButton.setVisibility(View.GONE);

            // Plan label order: trial, then 12_months, then 1_month or monthly, else the trial
            // label; so sub_12_months shows the 12-month plan.
            VipInfo subInfo = UserStore.user.getVipInfo();
            final String planName = subInfo.getProductId();
            if (subInfo.isAutoRenewing()) {
                statusText.setText(R.string.vip_text_subscription_status_on);
                renewLabelText.setText(R.string.vip_text_renew_day);
            } else {
                statusText.setText(R.string.vip_text_subscription_status_off);
                renewLabelText.setText(R.string.vip_text_expire_day);
            }
            SimpleDateFormat format = new SimpleDateFormat("MMM dd,yyyy", Locale.US);
            expireDateText.setText(format.format(new Date(subInfo.getExpireTime())));
            if (TextUtils.isEmpty(planName) || planName.contains("trial")) {
                this.planText.setText(R.string.vip_text_free_vip_trial);
            } else if (planName.contains("12_months")) {
                this.planText.setText(R.string.vip_text_12_months_plan);
            } else if (planName.contains("1_month") || planName.contains("monthly")) {
                this.planText.setText(R.string.vip_text_1_month_plan);
            } else {
                this.planText.setText(R.string.vip_text_free_vip_trial);
            }
        } else {
            // The trial section is shown only when UpgradeHelper allows trials and the inherited
            // trialUsed flag is false.
            boolean canTrial = UpgradeHelper.isTrialEnabled(context) && !trialUsed;
            if (canTrial) {
                trialLayout.setVisibility(View.VISIBLE);
                cancelAnyTimeTextView.setVisibility(View.VISIBLE);
            } else {
                trialLayout.setVisibility(View.GONE);
                cancelAnyTimeTextView.setVisibility(View.GONE);
            }
            benefitsLayout.setVisibility(View.VISIBLE);
            priceLayout.setVisibility(View.VISIBLE);
            subscriptionLayout.setVisibility(View.INVISIBLE);
        }
    }
}
