/*
 * Drives an abstract subscription purchase screen that subclasses supply with a layout and a
 * VIP-state refresh. onCreate binds the views, then reads the remote "iap_config" object to
 * override product ids, fallback prices, promotions and the introductory offer. For non-VIP users
 * it then shows prices cached in "billing.prefs", or queries the billing agent for them.
 * SkuDetailsCallback writes the formatted prices back into both the preferences and the activity's
 * fields, keyed by product id. A click on a plan starts a purchase and remembers a matching
 * promotion id. Pressing back can then open VipPromotionActivity once billing is ready and enough
 * time has passed since the click.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.net.STEP;
import co.allconnected.lib.stat.StatAgent;
import co.allconnected.lib.stat.config.ConfigStore;
import co.allconnected.lib.utils.BroadcastUtils;
import co.allconnected.lib.utils.UserStatus;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.activity.BaseActivity;
import com.zentetro.vpnsecurity.privacy.billing.BillingAgent;
import com.zentetro.vpnsecurity.privacy.billing.BillingReadyListener;
import com.zentetro.vpnsecurity.privacy.billing.PurchasesUpdateListener;
import com.zentetro.vpnsecurity.privacy.billing.SkuDetailsStore;
import com.zentetro.vpnsecurity.privacy.util.StatUtils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseVipActivity extends BaseActivity implements View.OnClickListener, BillingReadyListener, PurchasesUpdateListener {

    /**
     * Set to the activity itself in onCreate. The nested callback uses the application context
     * instead, so it does not hold the activity.
     */
    protected Context context;
    protected LinearLayout subscriptionLayout, layout1Month, layout12Months;
    protected TextView layoutTryVip, renewLabelText, expireDateText, statusText, savePercent;
    protected TextView planText, introductoryText, price1Month, price12Months;
    protected ProgressBar progress1Month, progress12Months;
    protected TextView noAdText, fasterText, worldwideText, devicesText;
    protected View benefitsLayout, priceLayout, trialLayout, cancelHintText, purchaseButton;
    /**
     * True when the signed-in user's subscription record names a product. Recomputed by
     * refreshUserState before each refreshVipState call.
     */
    protected boolean trialUsed;

    /**
     * Shared instance obtained in onCreate. This activity registers as its billing-ready listener,
     * and as its purchases listener per click, and detaches both in onDestroy.
     */
    private BillingAgent billingAgent;

    /**
     * Receives the product details query issued by loadCachedPrices. skuIds holds only the
     * promotion product ids, which decide whether a result fills the promo fields or the regular
     * ones.
     */
    private static class SkuDetailsCallback implements SkuDetailsResponseListener {
        private Context appContext;
        /**
         * Weak, so a finished activity can be collected while the query is pending. The
         * preferences are still written when the activity is gone.
         */
        private WeakReference<BaseVipActivity> activityRef;
        private List<String> skuIds;

        SkuDetailsCallback(BaseVipActivity activity, List<String> skuIds) {
            appContext = activity.getApplicationContext();
            activityRef = new WeakReference<>(activity);
            this.skuIds = skuIds;
        }

        @Override
        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
            // Non-OK responses change nothing, so the cached prices and the 3.5 s fallback display
            // stay in effect.
            if (responseCode == BillingClient.BillingResponse.OK) {
                SkuDetailsStore.save(appContext, skuDetailsList);
                BaseVipActivity activity = activityRef.get();

                SharedPreferences.Editor editor = appContext.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).edit();
                // This timestamp is what loadCachedPrices compares against its 24-hour limit to
                // decide whether to query again.
                editor.putLong("refresh_sku_prices_time3", System.currentTimeMillis());
                for (SkuDetails details : skuDetailsList) {
                    String subscriptionPeriod = details.getSubscriptionPeriod();
                    // The trial check comes before the period check, so a product with a free
                    // trial goes to storeTrial even when its period is P1M. Products with any
                    // other period and no trial are skipped.
                    if (!TextUtils.isEmpty(details.getFreeTrialPeriod())) {
                        storeTrial(activity, editor, details, skuDetailsList);
                        continue;
                    }
                    if (TextUtils.equals(subscriptionPeriod, "P1M")) {
                        storeMonthly(activity, editor, details, skuDetailsList);
                    } else if (TextUtils.equals(subscriptionPeriod, "P1Y")) {
                        storeYearly(activity, editor, details, skuDetailsList);
                    }
                }
                // One apply after the loop, so all prices and percentages from this response land
                // in the preferences together.
                editor.apply();
                if (activity != null) {
                    // Also removes the pending fallback message, so the prices are not redrawn a
                    // second time from the timer.
                    activity.updatePriceViews();
                }
            }
        }

        /**
         * Stores the monthly product under its own id plus suffixed keys. loadCachedPrices reads
         * "_after_introductory" and "_saved_percent_y2m" for the main monthly id.
         */
        private void storeMonthly(BaseVipActivity activity, SharedPreferences.Editor editor, SkuDetails details, List<SkuDetails> skuDetailsList) {
            String monthIntroPrice = details.getIntroductoryPrice();
            // With an introductory price, the headline month price is the intro amount and the
            // regular price is kept separately as the after-introductory price. For example, intro
            // $0.99 and regular $11.99 give monthPrice "$0.99" and introductoryAfterPrice
            // "$11.99".
            if (!TextUtils.isEmpty(monthIntroPrice)) {
                String monthIntroPriceSec = formatPrice(details, 1, true);
                String monthPrice = formatPrice(details);
                String monthSKU = details.getSku();
                String savePercent = introSavedPercent(details, skuDetailsList);
                String saveY2MPercent = yearSavedPercent(details, skuDetailsList);

                if (activity != null) {
                    if (isTrackedSku(monthSKU)) {
                        activity.monthPromoPrice = monthIntroPriceSec;
                        activity.monthPromoSavedPercent = savePercent;
                    } else {
                        activity.monthPrice = monthIntroPriceSec;
                        activity.introductoryAfterPrice = monthPrice;
                        activity.yearSavedPercent = saveY2MPercent;
                    }
                }

                editor.putString(monthSKU, monthIntroPriceSec)
                        .putString(monthSKU + "_saved_percent", savePercent)
                        .putString(monthSKU + "_after_introductory", monthPrice)
                        .putString(monthSKU + "_saved_percent_y2m", saveY2MPercent);
            } else {
                // Without an intro price the after-introductory key is not written. A cached value
                // from an earlier response therefore stays in the preferences.
                String monthPrice = formatPrice(details);
                String monthSKU = details.getSku();
                String savePercent = introSavedPercent(details, skuDetailsList);
                String saveY2MPercent = yearSavedPercent(details, skuDetailsList);

                if (activity != null) {
                    if (isTrackedSku(monthSKU)) {
                        activity.monthPromoPrice = monthPrice;
                        activity.monthPromoSavedPercent = savePercent;
                    } else {
                        activity.monthPrice = monthPrice;
                        activity.yearSavedPercent = saveY2MPercent;
                    }
                }

                editor.putString(monthSKU, monthPrice)
                        .putString(monthSKU + "_saved_percent", savePercent)
                        .putString(monthSKU + "_saved_percent_y2m", saveY2MPercent);
            }
        }

        /**
         * Only the promo trial gets a saved percent. For a regular trial, introSavedPercent
         * returns null, so null is written under the "_saved_percent" key.
         */
        private void storeTrial(BaseVipActivity activity, SharedPreferences.Editor editor, SkuDetails details, List<SkuDetails> skuDetailsList) {
            String priceTrial = formatPrice(details);
            String trialSKU = details.getSku();
            String savePercent = introSavedPercent(details, skuDetailsList);

            if (activity != null) {
                if (isTrackedSku(trialSKU)) {
                    activity.trialPromoPrice = priceTrial;
                    activity.trialPromoSavedPercent = savePercent;
                } else {
                    activity.trialPrice = priceTrial;
                }
            }

            editor.putString(trialSKU, priceTrial)
                    .putString(trialSKU + "_saved_percent", savePercent);
        }

        /**
         * Yearly prices are shown per month. For example, 29990000 micros times 1/12 is about
         * 2.499, which formats as "$2.50".
         */
        private void storeYearly(BaseVipActivity activity, SharedPreferences.Editor editor, SkuDetails details, List<SkuDetails> skuDetailsList) {
            String perPrice = formatPrice(details, 1f / 12);
            String yearSKU = details.getSku();
            String savePercent = introSavedPercent(details, skuDetailsList);

            if (activity != null) {
                if (isTrackedSku(yearSKU)) {
                    activity.yearPromoPrice = perPrice;
                    activity.yearPromoSavedPercent = savePercent;
                } else {
                    activity.yearPrice = perPrice;
                }
            }

            editor.putString(yearSKU, perPrice)
                    .putString(yearSKU + "_saved_percent", savePercent);
        }

        /**
         * Full regular price with no scaling.
         */
        private String formatPrice(SkuDetails details) {
            return formatPrice(details, 1, false);
        }

        private String formatPrice(SkuDetails details, float factor) {
            return formatPrice(details, factor, false);
        }

        /**
         * Keeps the store's currency prefix and rebuilds the number from the micros amount. For
         * example, price "$4.99" with 4990000 micros gives prefix "$" and amount 4.99, which
         * scales by factor and formats as "$4.99". Returns null when the chosen price string is
         * empty.
         */
        private String formatPrice(SkuDetails details, float factor, boolean isIntroPrice) {
            String price = isIntroPrice ? details.getIntroductoryPrice() : details.getPrice();
            if (!TextUtils.isEmpty(price)) {
                int index = 0;
                // Everything before the first digit is treated as the currency prefix. "€ 3,49"
                // gives "€ ", and a string with no digit falls back to the ISO currency code.
                while (index < price.length()) {
                    char ch = price.charAt(index);
                    if (Character.isDigit(ch)) {
                        break;
                    }
                    index++;
                }
                String currencyPrefix;
                if (index == price.length()) {
                    currencyPrefix = details.getPriceCurrencyCode();
                } else {
                    currencyPrefix = price.substring(0, index);
                }

                long priceAmountMicros = 0L;
                // The introductory micros value is a string here. If it fails to parse, the error
                // is logged and the regular price amount is used instead.
                if (isIntroPrice && !TextUtils.isEmpty(details.getIntroductoryPriceAmountMicros())) {
                    try {
                        priceAmountMicros = Long.parseLong(details.getIntroductoryPriceAmountMicros());
                    } catch (Throwable e) {
                        Crashlytics.logException(e);
                        priceAmountMicros = details.getPriceAmountMicros();
                    }
                } else {
                    priceAmountMicros = details.getPriceAmountMicros();
                }

                float priceAmount = priceAmountMicros / (1000f * 1000f);
                priceAmount = priceAmount * factor;
                // Uses the default locale, so the decimal separator can be a comma, as in "$2,50".
                return currencyPrefix + String.format(Locale.getDefault(), "%.2f", priceAmount);
            }
            return null;
        }

        /**
         * Linear membership test against the promotion id list given to the constructor.
         */
        private boolean isTrackedSku(String sku) {
            for (String id : skuIds) {
                if (TextUtils.equals(sku, id)) {
                    return true;
                }
            }
            return false;
        }

        @Nullable
        private String introSavedPercent(SkuDetails current, List<SkuDetails> allData) {
            String savePercent = null;
            if (isTrackedSku(current.getSku())) {
                for (SkuDetails data : allData) {
                    if (TextUtils.equals(current.getSku(), data.getSku())) {
                        continue;
                    }

                    if (!TextUtils.equals(current.getFreeTrialPeriod(), data.getFreeTrialPeriod())) {
                        continue;
                    }

                    if (!TextUtils.equals(current.getSubscriptionPeriod(), data.getSubscriptionPeriod())) {
                        continue;
                    }

                    float rate = ((data.getPriceAmountMicros() - current.getPriceAmountMicros()) * 1f) / data.getPriceAmountMicros();
                    // A promo dearer than its counterpart returns null. Either way only the first
                    // matching product is examined.
                    if (rate < 0) {
                        break;
                    } else {
                        savePercent = NumberFormat.getPercentInstance(Locale.getDefault()).format(rate);
                    }
                    break;
                }
            }
            return savePercent;
        }

        @Nullable
        private String yearSavedPercent(SkuDetails current, List<SkuDetails> allData) {
            String saveY2MPercent = null;
            String currentSku = current.getSku();
            if (isTrackedSku(currentSku)) {
                return null;
            }

            for (SkuDetails each : allData) {
                if (TextUtils.equals(current.getSku(), each.getSku())) {
                    continue;
                }

                if (!TextUtils.equals(each.getSubscriptionPeriod(), "P1Y")) {
                    continue;
                }

                float rate = (current.getPriceAmountMicros() - (float) each.getPriceAmountMicros() / 12) / current.getPriceAmountMicros();
                if (rate < 0) {
                    break;
                } else {
                    saveY2MPercent = NumberFormat.getPercentInstance(Locale.getDefault()).format(rate);
                }
                break;
            }
            return saveY2MPercent;
        }
    }

    /**
     * Registered in onCreate for the library's step broadcast and unregistered in onDestroy.
     */
    private RefreshReceiver refreshReceiver;

    /**
     * Fallback saving label. updatePriceViews expects a number followed by one trailing character,
     * which it strips before parsing.
     */
    private String savedPercent = "75%";
    /**
     * Prices from the cache or the billing query. Null or empty means the matching fallback price
     * is shown.
     */
    private String monthPrice, yearPrice, trialPrice;
    private String introductoryAfterPrice;
    /**
     * Saving computed from real yearly and monthly prices. When set, it takes precedence over
     * savedPercent.
     */
    private String yearSavedPercent;

    /**
     * Fallback prices must be one symbol character followed by a number, because
     * formatPrice(String) splits them that way. Config values may replace them.
     */
    private String monthFallbackPrice = "$11.99";
    private String yearFallbackPrice = "$2.99";
    private String introFallbackPrice = "$4.99";

    /**
     * Each promotion has an id, a price and a saved percent. These come from promotion_config and
     * may be replaced by cached or queried values. Empty ids mean there is no promotion for that
     * plan.
     */
    private String trialPromoId;
    private String trialPromoPrice;
    private String trialPromoSavedPercent;

    private String monthPromoId;
    private String monthPromoPrice;
    private String monthPromoSavedPercent;

    private String yearPromoId;
    private String yearPromoPrice;
    private String yearPromoSavedPercent;

    /**
     * Minimum time in milliseconds between a plan click and the back press before a promotion is
     * offered. Config may override it.
     */
    private long promoMinMillis = 3000L;
    /**
     * Promotion id matching the plan last clicked. It is null or empty when that plan has no
     * promotion.
     */
    private String pendingPromoId;
    private long clickTime;

    private String entrance;
    /**
     * Set by onBillingReady. Promotions are only launched after it turns true.
     */
    private boolean billingReady = false;
    /**
     * True only when applyIntroductoryConfig found an introductory offer for a user without a
     * prior subscription. It switches the price area to the introductory text.
     */
    protected boolean isIntroductoryOffer = false;

    //default skuId
    private String monthSku = "sub_1_month";
    /**
     * Default product ids. Product, introductory and special-offer config may replace them before
     * the cached prices are looked up by these ids.
     */
    private String yearSku = "sub_12_months";
    private String trialSku = "sub_1_month_trial";

    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the user-info refresh step reacts. Other steps on the same action are ignored.
            STEP step = (STEP) intent.getSerializableExtra("step");
            if (step == STEP.STEP_REFRESH_USER_INFO) {
                refreshUserState();
            }
        }
    }

    /**
     * Message 0 is the fallback redraw posted 3.5 s after a price query. It shows fallback or
     * cached prices if no response has arrived by then. Created at field init, so it uses the
     * looper of the thread that builds the activity.
     */
    private Handler priceHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    updatePriceViews();
                    return true;
            }
            return false;
        }
    });

    @Override
    public void onBackPressed() {
        // Runs before super.onBackPressed so the promotion is started while this activity is still
        // active.
        showPendingPromotion();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imageViewCancel) {
            onBackPressed();
        } else if (id == R.id.layout1Month) {
            // The purchases listener is set again on every click because onBillingReady clears it.
            billingAgent.setPurchasesUpdateListener(this);
            billingAgent.setEntrance(entrance);
            billingAgent.purchase(monthSku, "subs");
            trackBuyClick(monthSku);
            // Remembers which promotion, if any, matches this plan. The click time starts the
            // promoMinMillis wait checked in showPendingPromotion.
            pendingPromoId = monthPromoId;
            clickTime = System.currentTimeMillis();
        } else if (id == R.id.layout12Months) {
            billingAgent.setPurchasesUpdateListener(this);
            billingAgent.setEntrance(entrance);
            billingAgent.purchase(yearSku, "subs");
            trackBuyClick(yearSku);
            pendingPromoId = yearPromoId;
            clickTime = System.currentTimeMillis();
        } else if (id == R.id.layoutTryVip) {
            billingAgent.setPurchasesUpdateListener(this);
            billingAgent.setEntrance(entrance);
            billingAgent.purchase(trialSku, "subs");
            trackBuyClick(trialSku);
            pendingPromoId = trialPromoId;
            clickTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        billingAgent = BillingAgent.getInstance(this);
        entrance = getIntent().getStringExtra("entrance");

        // Views must exist before loadIapConfig, because it writes description texts, the trial
        // button label and a layout margin.
        setContentView(layoutResId());

        bindViews();
        adjustLayoutForScreen();

        // Config runs before loadCachedPrices because it decides the product ids and promotion ids
        // that the cache is keyed by.
        loadIapConfig();

        // VIP users skip price loading entirely, so the price views keep their layout defaults.
        if (!UserStatus.isVip()) {
            loadCachedPrices();
        }

        refreshReceiver = new RefreshReceiver();
        registerReceiver(refreshReceiver, new IntentFilter(BroadcastUtils.getStepAction(context)));
        billingAgent.addBillingReadyListener(this);

        Map<String, String> params = new HashMap<>();
        params.put("entrance", getIntent().getStringExtra("entrance"));
        StatAgent.onEvent(context, "vip_buy_guide_show", params);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(refreshReceiver);
        billingAgent.removeBillingReadyListener(this);
        billingAgent.setPurchasesUpdateListener(null);
        super.onDestroy();
    }

    protected abstract int layoutResId();

    /**
     * Also runs refreshUserState, so a subclass's refreshVipState runs here, before
     * adjustLayoutForScreen and the config load.
     */
    protected void bindViews() {
        findViewById(R.id.imageViewCancel).setOnClickListener(this);
        layout1Month = findViewById(R.id.layout1Month);
        layout1Month.setOnClickListener(this);
        layout12Months = findViewById(R.id.layout12Months);
        layout12Months.setOnClickListener(this);
        layoutTryVip = findViewById(R.id.layoutTryVip);
        layoutTryVip.setOnClickListener(this);
        subscriptionLayout = findViewById(R.id.layoutSubscription);
        planText = findViewById(R.id.textViewVipPlan);
        renewLabelText = findViewById(R.id.textViewRenewTitle);
        expireDateText = findViewById(R.id.textViewRenewDay);
        statusText = findViewById(R.id.textViewSubscriptionStatus);
        savePercent = findViewById(R.id.textViewSavePercent);
        progress1Month = findViewById(R.id.progressbar1Month);
        progress12Months = findViewById(R.id.progressbar12Months);
        price1Month = findViewById(R.id.textView1MonthPrice);
        price12Months = findViewById(R.id.textView12MonthsPrice);
        introductoryText = findViewById(R.id.introductoryTextView);
        noAdText = findViewById(R.id.textViewNoAd);
        fasterText = findViewById(R.id.textViewFasterConnection);
        worldwideText = findViewById(R.id.textViewWorldWide);
        devicesText = findViewById(R.id.textViewDeviceLimits);
        benefitsLayout = findViewById(R.id.benefitsLayout);
        priceLayout = findViewById(R.id.priceLayout);
        trialLayout = findViewById(R.id.trialLayout);
        cancelHintText = findViewById(R.id.cancelHintText);
        // The trial button doubles as the purchase button that subclasses can reference.
        purchaseButton = layoutTryVip;
        refreshUserState();
    }

    private void refreshUserState() {
        // A user whose subscription record names a product has used the trial.
        trialUsed = UserStatus.user != null && !TextUtils.isEmpty(UserStatus.user.getSubscription().getProductId());
        refreshVipState();
    }

    /**
     * Called once the views are bound; subclasses fit them to the screen.
     */
    protected void adjustLayoutForScreen() {
    }

    /**
     * Does nothing without an "iap_config" object. Description texts apply to every user, while
     * product, promotion and introductory settings apply only to non-VIP users.
     */
    private void loadIapConfig() {
        JSONObject config = ConfigStore.getJsonObject("iap_config");
        if (config == null) {
            return;
        }

        JSONArray descriptions = config.optJSONArray("descriptions");
        if (descriptions != null) {
            // Indexes 0 to 3 map to the four benefit texts. Empty entries keep the layout's text,
            // and entries past index 3 are ignored.
            for (int i = 0; i < descriptions.length(); i++) {
                String description = descriptions.optString(i);
                if (TextUtils.isEmpty(description)) {
                    continue;
                }

                if (i == 0 && noAdText != null) {
                    noAdText.setText(description);
                    continue;
                }

                if (i == 1 && fasterText != null) {
                    fasterText.setText(description);
                    continue;
                }

                if (i == 2 && worldwideText != null) {
                    worldwideText.setText(description);
                    continue;
                }

                if (i == 3 && devicesText != null) {
                    devicesText.setText(description);
                }
            }
        }

        if (UserStatus.isVip()) {
            return;
        }

        String tryVip = config.optString("iap_trial_text");
        if (!TextUtils.isEmpty(tryVip)) {
            layoutTryVip.setText(tryVip);
        }

        // Product config runs first, so the introductory or special-offer settings applied
        // afterwards can replace the monthly id and prices.
        applyProductConfig(config);

        JSONObject promotionObject = config.optJSONObject("promotion_config");
        if (promotionObject != null) {
            applyPromotionConfig(promotionObject);
        }

        applyIntroductoryConfig(config);
    }

    /**
     * Each missing key keeps the current default. The top-level saved_percent is read only when a
     * "month" object exists.
     */
    private void applyProductConfig(JSONObject config) {
        JSONObject monthObj = config.optJSONObject("month");
        if (monthObj != null) {
            monthSku = monthObj.optString("product_id", monthSku);
            savedPercent = config.optString("saved_percent", savedPercent);
            monthFallbackPrice = monthObj.optString("price", monthFallbackPrice);
        }

        JSONObject yearObj = config.optJSONObject("year");
        if (yearObj != null) {
            yearSku = yearObj.optString("product_id", yearSku);
            yearFallbackPrice = yearObj.optString("price", yearFallbackPrice);
        }

        JSONObject trialObj = config.optJSONObject("trial");
        if (trialObj != null) {
            trialSku = trialObj.optString("product_id", trialSku);
        }
    }

    /**
     * Promotions are loaded only when more than day_interval days have passed since one was last
     * shown. The default of 2 days is 172800000 ms. The timestamp is written by
     * showPendingPromotion.
     */
    private void applyPromotionConfig(JSONObject promotionObject) {
        promoMinMillis = promotionObject.optLong("min_millis_before_cancel", 3000L);
        int dayInterval = promotionObject.optInt("day_interval", 2);
        SharedPreferences sp = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        long lastTimeShown = sp.getLong("last_time_show_promotion", 0);
        if (System.currentTimeMillis() - lastTimeShown > dayInterval * 24L * 60 * 60 * 1000) {
            JSONObject monthPromotion = promotionObject.optJSONObject("month");
            if (monthPromotion != null) {
                // optString yields an empty string for a missing key, and later checks treat an
                // empty id as no promotion. All three plans share the top-level saved_percent.
                monthPromoId = monthPromotion.optString("product_id");
                monthPromoSavedPercent = promotionObject.optString("saved_percent");
                monthPromoPrice = monthPromotion.optString("price");
            }
            JSONObject yearPromotion = promotionObject.optJSONObject("year");
            if (yearPromotion != null) {
                yearPromoId = yearPromotion.optString("product_id");
                yearPromoSavedPercent = promotionObject.optString("saved_percent");
                yearPromoPrice = yearPromotion.optString("price");
            }
            JSONObject trialPromotion = promotionObject.optJSONObject("trial");
            if (trialPromotion != null) {
                trialPromoId = trialPromotion.optString("product_id");
                trialPromoSavedPercent = promotionObject.optString("saved_percent");
                trialPromoPrice = trialPromotion.optString("price");
            }
        }
    }

    private void applyIntroductoryConfig(JSONObject config) {
        JSONObject introductory = config.optJSONObject("introductory_config");
        // The introductory offer applies only to a known user whose subscription record names no
        // product. Its introductory_price becomes the shown month price, and its price becomes the
        // after-introductory price.
        if (introductory != null && UserStatus.user != null && TextUtils.isEmpty(UserStatus.user.getSubscription().getProductId())) {
            monthSku = introductory.optString("product_id", monthSku);
            monthFallbackPrice = introductory.optString("introductory_price", monthFallbackPrice);
            introFallbackPrice = introductory.optString("price", introFallbackPrice);
            savedPercent = introductory.optString("saved_percent", savedPercent);
            isIntroductoryOffer = true;
            // Changes the yearly button's bottom margin used when its anchored view is gone, to
            // fit the introductory layout.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) layout12Months.getLayoutParams();
            lp.goneBottomMargin = (int) getResources().getDimension(R.dimen.vip_page_btn_gone_margin_bottom_adjusted);
            layout12Months.setLayoutParams(lp);
            // Returning here means the special offer is never applied while the introductory offer
            // is active.
            return;
        }

        // Otherwise a special offer can still replace the monthly product, its saved percent and
        // its fallback price.
        JSONObject specialOffer = config.optJSONObject("special_offer_config");
        if (specialOffer != null) {
            monthSku = specialOffer.optString("product_id", monthSku);
            savedPercent = specialOffer.optString("saved_percent", savedPercent);
            monthFallbackPrice = specialOffer.optString("price", monthFallbackPrice);
        }
    }

    private void loadCachedPrices() {
        // use cached prices, query them again when the cache is stale or incomplete
        SharedPreferences sp = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        // Prices are cached under their product ids, so a config change of id misses the cache and
        // forces a query.
        monthPrice = sp.getString(monthSku, null);
        yearPrice = sp.getString(yearSku, null);
        trialPrice = sp.getString(trialSku, null);
        introductoryAfterPrice = sp.getString(monthSku + "_after_introductory", null);
        yearSavedPercent = sp.getString(monthSku + "_saved_percent_y2m", null);
        long refreshPriceTime = sp.getLong("refresh_sku_prices_time3", 0);
        if (!TextUtils.isEmpty(monthPromoId)) {
            String promoPrice = sp.getString(monthPromoId, null);
            if (!TextUtils.isEmpty(promoPrice)) {
                monthPromoPrice = promoPrice;
            } else {
                // A promotion with no cached price resets the refresh time to 0, which makes the
                // cache count as expired and triggers a query.
                refreshPriceTime = 0;
            }
            // Keeps the config-provided saved percent when nothing is cached for this id.
            monthPromoSavedPercent = sp.getString(monthPromoId + "_saved_percent", monthPromoSavedPercent);
        }
        if (!TextUtils.isEmpty(yearPromoId)) {
            String promoPrice = sp.getString(yearPromoId, null);
            if (!TextUtils.isEmpty(promoPrice)) {
                yearPromoPrice = promoPrice;
            } else {
                refreshPriceTime = 0;
            }
            yearPromoSavedPercent = sp.getString(yearPromoId + "_saved_percent", yearPromoSavedPercent);
        }
        if (!TextUtils.isEmpty(trialPromoId)) {
            String promoPrice = sp.getString(trialPromoId, null);
            if (!TextUtils.isEmpty(promoPrice)) {
                trialPromoPrice = promoPrice;
            } else {
                refreshPriceTime = 0;
            }
            trialPromoSavedPercent = sp.getString(trialPromoId + "_saved_percent", trialPromoSavedPercent);
        }
        boolean expired = System.currentTimeMillis() - refreshPriceTime > 24 * 60 * 60 * 1000L;
        // Queries when the cache is older than 24 hours, or when any of the three plan prices is
        // missing, or when the after-introductory price is missing during an introductory offer.
        if (expired || TextUtils.isEmpty(monthPrice) || TextUtils.isEmpty(yearPrice) || TextUtils.isEmpty(trialPrice) || (isIntroductoryOffer && TextUtils.isEmpty(introductoryAfterPrice))) {
            //price and sku data from google
            List<String> skuList = new ArrayList<>();
            List<String> promoSkuList = new ArrayList<>();
            skuList.add(monthSku);
            skuList.add(yearSku);
            skuList.add(trialSku);

            if (!TextUtils.isEmpty(monthPromoId)) {
                skuList.add(monthPromoId);
                promoSkuList.add(monthPromoId);
            }
            if (!TextUtils.isEmpty(yearPromoId)) {
                skuList.add(yearPromoId);
                promoSkuList.add(yearPromoId);
            }
            if (!TextUtils.isEmpty(trialPromoId)) {
                skuList.add(trialPromoId);
                promoSkuList.add(trialPromoId);
            }
            // All ids are queried, but only the promotion ids go to the callback so it can tell
            // promo results from regular ones.
            billingAgent.querySkuDetails("subs", skuList, new SkuDetailsCallback(this, promoSkuList));
            // If no response arrives within 3.5 s, message 0 draws whatever prices are available.
            // A later response redraws with real prices.
            priceHandler.sendEmptyMessageDelayed(0, 3500L);
        } else {
            updatePriceViews();
        }
    }

    /**
     * Can run more than once: once from the fallback timer and again from the query callback. Each
     * run first cancels any pending timer message.
     */
    private void updatePriceViews() {
        priceHandler.removeMessages(0);
        progress1Month.setVisibility(View.GONE);
        progress12Months.setVisibility(View.GONE);
        price1Month.setVisibility(View.VISIBLE);
        price12Months.setVisibility(View.VISIBLE);

        // Prices longer than 10 characters are replaced by the formatted fallback price, as are
        // empty ones.
        if (!TextUtils.isEmpty(monthPrice) && monthPrice.length() <= 10) {
            price1Month.setText(getString(R.string.vip_text_price_per_month, monthPrice));
        } else {
            price1Month.setText(getString(R.string.vip_text_price_per_month, formatPrice(monthFallbackPrice)));
        }
        if (!TextUtils.isEmpty(yearPrice) && yearPrice.length() <= 10) {
            price12Months.setText(getString(R.string.vip_text_price_per_month, yearPrice));
        } else {
            price12Months.setText(getString(R.string.vip_text_price_per_month, formatPrice(yearFallbackPrice)));
        }
        if (isIntroductoryOffer) {
            savePercent.setVisibility(View.INVISIBLE);
            introductoryText.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(introductoryAfterPrice)) {
                introductoryAfterPrice = formatPrice(introFallbackPrice);
            }
            // The introductory text pairs the intro price with the regular price charged
            // afterwards, using the fallbacks when either is missing.
            if (TextUtils.isEmpty(monthPrice)) {
                introductoryText.setText(getString(R.string.vip_text_introductory_purchase_description, formatPrice(monthFallbackPrice), introductoryAfterPrice));
            } else {
                introductoryText.setText(getString(R.string.vip_text_introductory_purchase_description, monthPrice, introductoryAfterPrice));
            }
        } else {
            savePercent.setVisibility(View.VISIBLE);
            introductoryText.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(yearSavedPercent)) {
                savePercent.setText(getString(R.string.vip_text_money_saved_percent, yearSavedPercent));
            } else {
                String shownPercent;
                try {
                    // Strips the last character, such as the percent sign, and parses the rest.
                    // "75%" becomes 75, then 0.75, then the locale's percent format. A value that
                    // fails to parse is logged and shown as given.
                    int percent = Integer.valueOf(savedPercent.substring(0, savedPercent.length() - 1));
                    String localizedPercent = NumberFormat.getPercentInstance(Locale.getDefault()).format(percent / 100f);
                    shownPercent = TextUtils.isEmpty(localizedPercent) ? savedPercent : localizedPercent;
                } catch (Throwable e) {
                    shownPercent = savedPercent;
                    Crashlytics.logException(e);
                }
                savePercent.setText(getString(R.string.vip_text_money_saved_percent, shownPercent));
            }
        }
    }

    /**
     * Shows a promotion only to non-VIP users. It requires billing to be ready, at least
     * promoMinMillis since the last plan click and API 17 or higher, and a pending promotion id.
     * Nothing happens if that promotion lacks a price or a saved percent.
     */
    private void showPendingPromotion() {
        if (UserStatus.isVip()) {
            return;
        }

        if (billingReady && System.currentTimeMillis() - clickTime >= promoMinMillis && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !TextUtils.isEmpty(pendingPromoId)) {
            if (TextUtils.equals(pendingPromoId, monthPromoId)) {
                if (!TextUtils.isEmpty(monthPromoPrice) && !TextUtils.isEmpty(monthPromoSavedPercent)) {
                    // Recording the show time here is what applyPromotionConfig uses to suppress
                    // promotions for day_interval days.
                    context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).edit().putLong("last_time_show_promotion", System.currentTimeMillis()).apply();
                    Intent intent = new Intent(this, VipPromotionActivity.class);
                    intent.putExtra("promotion_price", monthPromoPrice);
                    intent.putExtra("saved_percent", monthPromoSavedPercent);
                    // The origin price falls back to a fixed literal when no regular price was
                    // loaded.
                    if (TextUtils.isEmpty(monthPrice)) {
                        intent.putExtra("origin_price", "$11.99");
                    } else {
                        intent.putExtra("origin_price", monthPrice);
                    }
                    intent.putExtra("is_trial", false);
                    intent.putExtra("promotion_id", monthPromoId);
                    startActivity(intent);
                }
            } else if (TextUtils.equals(pendingPromoId, yearPromoId)) {
                if (!TextUtils.isEmpty(yearPromoPrice) && !TextUtils.isEmpty(yearPromoSavedPercent)) {
                    context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).edit().putLong("last_time_show_promotion", System.currentTimeMillis()).apply();
                    Intent intent = new Intent(this, VipPromotionActivity.class);
                    intent.putExtra("promotion_price", yearPromoPrice);
                    intent.putExtra("saved_percent", yearPromoSavedPercent);
                    if (TextUtils.isEmpty(yearPrice)) {
                        intent.putExtra("origin_price", "$2.99");
                    } else {
                        intent.putExtra("origin_price", yearPrice);
                    }
                    intent.putExtra("is_trial", false);
                    intent.putExtra("promotion_id", yearPromoId);
                    startActivity(intent);
                }
            } else if (TextUtils.equals(pendingPromoId, trialPromoId)) {
                if (!TextUtils.isEmpty(trialPromoPrice) && !TextUtils.isEmpty(trialPromoSavedPercent)) {
                    context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).edit().putLong("last_time_show_promotion", System.currentTimeMillis()).apply();
                    Intent intent = new Intent(this, VipPromotionActivity.class);
                    intent.putExtra("promotion_price", trialPromoPrice);
                    intent.putExtra("saved_percent", trialPromoSavedPercent);
                    if (TextUtils.isEmpty(trialPrice)) {
                        intent.putExtra("origin_price", "$11.99");
                    } else {
                        intent.putExtra("origin_price", trialPrice);
                    }
                    // Only the trial promotion is flagged as a trial for the promotion screen.
                    intent.putExtra("is_trial", true);
                    intent.putExtra("promotion_id", trialPromoId);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Treats the first character as the currency symbol and reformats the rest to two decimals in
     * the default locale. For example, "$2.9" becomes "$2.90". Input such as "US$4.99" fails to
     * parse and is logged and returned unchanged, as is null.
     */
    protected String formatPrice(String origin) {
        String formattedPrice = origin;
        try {
            String symbol = origin.substring(0, 1);
            float amount = Float.parseFloat(origin.substring(1));
            formattedPrice = symbol + String.format(Locale.getDefault(), "%.2f", amount);
        } catch (Throwable e) {
            Crashlytics.logException(e);
        }
        return formattedPrice;
    }

    /**
     * Logged only when the screen was opened with an entrance value. The vip_type reported is the
     * product id clicked.
     */
    private void trackBuyClick(String vipType) {
        if (TextUtils.isEmpty(entrance)) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("vip_type", vipType);
        params.put("vpn_connected", String.valueOf(VpnAgent.getInstance(this).isConnected()));
        params.put("source", entrance);
        StatUtils.logEvent(context, "vip_buy_click", params);
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchaseList) {
        // Only acts for VIP users. It finds the purchase whose product matches the user's
        // subscription and labels it as renewing or expiring according to its auto-renew flag.
        if (purchaseList != null && UserStatus.isVip()) {
            for (Purchase purchase : purchaseList) {
                if (TextUtils.equals(purchase.getSku(), UserStatus.user.getSubscription().getProductId())) {
                    if (purchase.isAutoRenewing()) {
                        statusText.setText(R.string.vip_text_subscription_status_on);
                        renewLabelText.setText(R.string.vip_text_renew_day);
                    } else {
                        statusText.setText(R.string.vip_text_subscription_status_off);
                        renewLabelText.setText(R.string.vip_text_expire_day);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onBillingReady() {
        // Clears the purchases listener and enables showPendingPromotion. Each plan click sets the
        // listener again before purchasing.
        billingAgent.setPurchasesUpdateListener(null);
        billingReady = true;
    }

    /**
     * Called from refreshUserState, both while binding views and on each user-info refresh
     * broadcast, after trialUsed is updated.
     */
    protected abstract void refreshVipState();
}
