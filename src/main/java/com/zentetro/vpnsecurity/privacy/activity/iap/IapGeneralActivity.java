/*
 * Subscription page that switches between a purchase view and a subscription-status view,
 * depending on whether the stored user is VIP. It fills in the layout hook and two other hooks of
 * BaseVipActivity. It uses views and flags such as benefitsLayout, planText and trialUsed, which
 * it inherits rather than declares. refreshVipState picks the benefit icons (a "done" set for VIP
 * users), places them before the text for the current text direction, and toggles the page
 * sections. adjustLayoutForScreen adds top spacing on tall displays after the superclass has made
 * its own adjustment.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import android.graphics.drawable.Drawable;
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

public class IapGeneralActivity extends BaseVipActivity {

    @Override
    protected int layoutResId() {
        return R.layout.activity_iap_general;
    }

    @Override
    protected void refreshVipState() {
        // Decides where the icons go: in right-to-left layouts each icon takes the right slot,
        // otherwise the left slot, so it comes before the text either way.
        boolean isRtl = getResources().getBoolean(R.bool.is_right_to_left);
        TextView cancelAnyTimeTextView = findViewById(R.id.noCommitmentTextView);
        if (UserStore.isVip()) {
            Drawable noAd = context.getResources().getDrawable(R.drawable.ic_no_ad_done);
            // setCompoundDrawables draws with the drawable's current bounds, so each icon needs
            // its intrinsic size set first or it would keep empty bounds.
            noAd.setBounds(0, 0, noAd.getIntrinsicWidth(), noAd.getIntrinsicHeight());
            Drawable fastConnection = context.getResources().getDrawable(R.drawable.ic_faster_connection_done);
            fastConnection.setBounds(0, 0, fastConnection.getIntrinsicWidth(), fastConnection.getIntrinsicHeight());
            Drawable worldwideLocation = context.getResources().getDrawable(R.drawable.ic_worldwide_location_done);
            worldwideLocation.setBounds(0, 0, worldwideLocation.getIntrinsicWidth(), worldwideLocation.getIntrinsicHeight());
            Drawable devicesLimitation = context.getResources().getDrawable(R.drawable.ic_devices_limitation_done);
            devicesLimitation.setBounds(0, 0, devicesLimitation.getIntrinsicWidth(), devicesLimitation.getIntrinsicHeight());

            if (isRtl) {
                noAdText.setCompoundDrawables(null, null, noAd, null);
                fasterText.setCompoundDrawables(null, null, fastConnection, null);
                worldwideText.setCompoundDrawables(null, null, worldwideLocation, null);
                devicesText.setCompoundDrawables(null, null, devicesLimitation, null);
            } else {
                noAdText.setCompoundDrawables(noAd, null, null, null);
                fasterText.setCompoundDrawables(fastConnection, null, null, null);
                worldwideText.setCompoundDrawables(worldwideLocation, null, null, null);
                devicesText.setCompoundDrawables(devicesLimitation, null, null, null);
            }

            // VIP users see only the subscription section. INVISIBLE keeps the space of the other
            // sections, while GONE takes the purchase button out of the layout entirely.
            benefitsLayout.setVisibility(View.INVISIBLE);
            priceLayout.setVisibility(View.INVISIBLE);
            trialLayout.setVisibility(View.INVISIBLE);
            cancelAnyTimeTextView.setVisibility(View.INVISIBLE);
            subscriptionLayout.setVisibility(View.VISIBLE);
            cancelHintText.setVisibility(View.INVISIBLE);
            purchaseButton.setVisibility(View.GONE);

            // Relies on a VIP state meaning the user and vip info are loaded; the product id below
            // chooses the plan label.
            VipInfo subInfo = UserStore.user.getVipInfo();
            final String planName = subInfo.getProductId();
            if (subInfo.isAutoRenewing()) {
                statusText.setText(R.string.vip_text_subscription_status_on);
                renewLabelText.setText(R.string.vip_text_renew_day);
            } else {
                statusText.setText(R.string.vip_text_subscription_status_off);
                renewLabelText.setText(R.string.vip_text_expire_day);
            }
            // Locale.US fixes English month abbreviations whatever the device language, and the
            // pattern has no space after the comma.
            SimpleDateFormat format = new SimpleDateFormat("MMM dd,yyyy", Locale.US);
            expireDateText.setText(format.format(new Date(subInfo.getExpireTime())));
            // trial is checked first, so an id like sub_1_month_trial shows the trial label rather
            // than the monthly one. Empty ids, and ids matching none of the patterns, also fall
            // back to the trial label.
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
            // The trial offer appears only when UpgradeHelper enables trials and the inherited
            // trialUsed flag is false; GONE also drops its space when hidden.
            boolean canTrial = UpgradeHelper.isTrialEnabled(context) && !trialUsed;
            if (canTrial) {
                trialLayout.setVisibility(View.VISIBLE);
                cancelAnyTimeTextView.setVisibility(View.VISIBLE);
            } else {
                trialLayout.setVisibility(View.GONE);
                cancelAnyTimeTextView.setVisibility(View.GONE);
            }

            // Non-VIP users get the plain icon set, placed with the same direction rule as above.
            Drawable noAd = context.getResources().getDrawable(R.drawable.ic_no_ad);
            noAd.setBounds(0, 0, noAd.getIntrinsicWidth(), noAd.getIntrinsicHeight());
            Drawable fastConnection = context.getResources().getDrawable(R.drawable.ic_faster_connection);
            fastConnection.setBounds(0, 0, fastConnection.getIntrinsicWidth(), fastConnection.getIntrinsicHeight());
            Drawable worldwideLocation = context.getResources().getDrawable(R.drawable.ic_worldwide_location);
            worldwideLocation.setBounds(0, 0, worldwideLocation.getIntrinsicWidth(), worldwideLocation.getIntrinsicHeight());
            Drawable devicesLimitation = context.getResources().getDrawable(R.drawable.ic_devices_limitation);
            devicesLimitation.setBounds(0, 0, devicesLimitation.getIntrinsicWidth(), devicesLimitation.getIntrinsicHeight());

            if (isRtl) {
                noAdText.setCompoundDrawables(null, null, noAd, null);
                fasterText.setCompoundDrawables(null, null, fastConnection, null);
                worldwideText.setCompoundDrawables(null, null, worldwideLocation, null);
                devicesText.setCompoundDrawables(null, null, devicesLimitation, null);
            } else {
                noAdText.setCompoundDrawables(noAd, null, null, null);
                fasterText.setCompoundDrawables(fastConnection, null, null, null);
                worldwideText.setCompoundDrawables(worldwideLocation, null, null, null);
                devicesText.setCompoundDrawables(devicesLimitation, null, null, null);
            }
            benefitsLayout.setVisibility(View.VISIBLE);
            priceLayout.setVisibility(View.VISIBLE);
            subscriptionLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void adjustLayoutForScreen() {
        super.adjustLayoutForScreen();

        // Extra top padding on tall screens
        float ratio = getResources().getDisplayMetrics().heightPixels
                / (float) getResources().getDisplayMetrics().widthPixels;
        if (ratio < 1.9f) {
            return;
        }

        // 45 is converted from dp to pixels through density, e.g. 135 px at density 3. setPadding
        // also resets the left, right and bottom padding to zero.
        findViewById(R.id.vipIndicatorImg).setPadding(
                0, (int) (getResources().getDisplayMetrics().density * 45), 0, 0);
    }
}
