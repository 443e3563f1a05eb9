/*
 * Covers the purchase screens: IapGeneralActivity for plans, prices, trial and VIP status,
 * IapLayoutTestActivity for its layout choice, and VipPromotionActivity, reached by backing out
 * after a plan tap. Inputs come from JSON written to temporary files whose paths go in system
 * properties. vpn.config.file holds the remote config, billing.catalogue.file holds the products
 * the store answers with, and UserStore.user sets the user's VIP state. Each screen is opened
 * through open(), which idles the main looper so answers posted during setup are on screen before
 * the asserts. tearDown clears both properties and the user.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.allconnected.lib.model.VipInfo;
import co.allconnected.lib.model.VpnUser;
import co.allconnected.lib.net.ServerLoader;
import co.allconnected.lib.utils.UserStore;

import com.android.billingclient.api.BillingClient;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class IapGeneralActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JSON fragment shared by the monthly products: a subscription with a one-month period.
     */
    private static final String P1M = "\"type\":\"subs\",\"subscriptionPeriod\":\"P1M\"";

    @After
    public void tearDown() {
        UserStore.user = null;
        System.clearProperty("vpn.config.file");
        System.clearProperty("billing.catalogue.file");
    }

    /**
     * Each call writes a new temporary file and repoints the property, so writing between opens
     * changes what the next screen reads.
     */
    private void write(String property, String json) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        System.setProperty(property, file.getPath());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void nonVipUserSeesPricesAndTrialAndStartsAPurchase() throws Exception {
        write("vpn.config.file", "{\"iap_config\":{\"descriptions\":[\"Zero ads\"],\"iap_trial_text\":\"Start free\"}}");
        // A user whose VipInfo names no product; the screen treats this user as not VIP and offers
        // the trial.
        UserStore.user = new VpnUser(new VipInfo(null, false, 0));
        IapGeneralActivity activity = open(IapGeneralActivity.class, null);

        assertEquals(View.VISIBLE, activity.benefitsLayout.getVisibility());
        assertEquals("Zero ads", text(activity, R.id.textViewNoAd));
        assertEquals("$11.99/month", text(activity, R.id.textView1MonthPrice));
        // The year plan is priced per month, and the saving compares it with the month price: 1 −
        // 2.99/11.99 ≈ 0.75, shown as 75%.
        assertEquals("$2.99/month", text(activity, R.id.textView12MonthsPrice));
        assertEquals("Save 75%", text(activity, R.id.textViewSavePercent));
        assertEquals(View.VISIBLE, activity.trialLayout.getVisibility());
        assertEquals("Start free", text(activity, R.id.layoutTryVip));

        // Tapping a plan starts its purchase, and a dialog stays up until the store answers on the
        // main looper.
        activity.findViewById(R.id.layout12Months).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        idle();
        // the store answers "cancelled": the dialog goes and the user stays without VIP
        assertFalse(dialog.isShowing());
        assertFalse(UserStore.isVip());

        // the introductory offer replaces the month plan, priced from its fallbacks here
        write("vpn.config.file", "{\"iap_config\":{\"introductory_config\":{\"product_id\":\"sub_1_month_intro\","
                + "\"introductory_price\":\"$0.99\",\"price\":\"$9.99\"}}}");
        activity = open(IapGeneralActivity.class, null);
        assertEquals("$0.99 for the first month, then $9.99/month", text(activity, R.id.introductoryTextView));
        // With an introductory offer the saving is hidden but keeps its space in the layout.
        assertEquals(View.INVISIBLE, activity.savePercent.getVisibility());

        // a user whose subscription names a product has had the trial
        UserStore.user = new VpnUser(new VipInfo("sub_1_month", false, 0));
        assertEquals(View.GONE, open(IapGeneralActivity.class, null).trialLayout.getVisibility());
    }

    @Test
    public void vipUserSeesPlanStatusAndDate() throws Exception {
        long expire = new GregorianCalendar(2031, 0, 15, 12, 0).getTimeInMillis();
        UserStore.user = new VpnUser(new VipInfo("sub_12_months", false, expire));
        IapGeneralActivity activity = open(IapGeneralActivity.class, null);

        assertEquals(View.INVISIBLE, activity.benefitsLayout.getVisibility());
        assertEquals(View.GONE, activity.purchaseButton.getVisibility());
        assertEquals(View.VISIBLE, activity.subscriptionLayout.getVisibility());
        assertEquals("12 months plan", text(activity, R.id.textViewVipPlan));
        // The subscription is not auto-renewing, so the status reads off and the date is titled as
        // an expiry.
        assertEquals("Auto-renew: off", text(activity, R.id.textViewSubscriptionStatus));
        assertEquals("Expires on", text(activity, R.id.textViewRenewTitle));
        assertEquals("Jan 15,2031", text(activity, R.id.textViewRenewDay));

        // a bought, auto-renewing purchase of the user's plan turns the status to renewing (until
        // the user info refresh it starts answers again)
        while (ServerLoader.isRunning()) {
            Thread.sleep(10);
        }
        // Lets any load still running end and drains the main looper, so the loop below only steps
        // through work the purchase posts.
        idle();
        // The next purchase answers as bought, not cancelled as in the first test.
        BillingClient.succeedNextPurchaseForTest();
        activity.findViewById(R.id.layout12Months).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs one task at a time and stops once the title leaves Expires. Running the looper to
        // idle would also apply the user info refresh and turn the status back.
        while (!looper.isIdle() && text(activity, R.id.textViewRenewTitle).startsWith("Expires")) {
            looper.runOneTask();
        }
        assertEquals("Auto-renew: on", text(activity, R.id.textViewSubscriptionStatus));
        assertEquals("Renews on", text(activity, R.id.textViewRenewTitle));

        Intent test1 = new Intent().putExtra("mode", "test_1");
        // The mode extra test_1 picks the first test layout. With no intent the screen uses the
        // second, which still shows the user's plan.
        assertEquals(R.layout.activity_iap_test1, open(IapLayoutTestActivity.class, test1).layoutResId());
        IapLayoutTestActivity test2 = open(IapLayoutTestActivity.class, null);
        assertEquals(R.layout.activity_iap_test2, test2.layoutResId());
        assertEquals("12 months plan", text(test2, R.id.textViewVipPlan));
    }

    @Test
    public void pricesComeFromStoreCacheOrFallbacks() throws Exception {
        // Config fallbacks: a 60% saving and a month price of $9.5, shown with two decimals as
        // $9.50.
        write("vpn.config.file", "{\"iap_config\":{\"saved_percent\":\"60%\",\"month\":{\"price\":\"$9.5\"}}}");
        UserStore.user = new VpnUser(new VipInfo(null, false, 0));

        // no catalogue: no answer, so the fallbacks show after the timeout
        System.setProperty("billing.catalogue.file", new File(tmp.getRoot(), "missing.json").getPath());
        // The catalogue path names a file that is never created, so the store gives no answer.
        IapGeneralActivity activity = open(IapGeneralActivity.class, null);
        // The month price stays hidden while the store is awaited. Four seconds covers the
        // timeout, after which the fallbacks show.
        assertEquals(View.GONE, activity.price1Month.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("$9.50/month", text(activity, R.id.textView1MonthPrice));
        assertEquals("$2.99/month", text(activity, R.id.textView12MonthsPrice));
        assertEquals("Save 60%", text(activity, R.id.textViewSavePercent));

        // the store's currency prefix, the year price per month and the year's saving
        write("billing.catalogue.file", "{\"products\":["
                + "{\"productId\":\"sub_1_month\",\"price\":\"US$11.99\",\"price_amount_micros\":11990000," + P1M + "},"
                + "{\"productId\":\"sub_1_month_trial\",\"price\":\"US$11.99\",\"price_amount_micros\":11990000,\"freeTrialPeriod\":\"P7D\"," + P1M + "},"
                + "{\"productId\":\"sub_12_months\",\"price\":\"US$35.88\",\"price_amount_micros\":35880000,\"type\":\"subs\",\"subscriptionPeriod\":\"P1Y\"}]}");
        activity = open(IapGeneralActivity.class, null);
        // Store prices keep their currency prefix. The year's US$35.88 shows as 35.88/12 = US$2.99
        // per month. The saving is 1 − 35.88/(12 × 11.99) = 1 − 35.88/143.88 ≈ 0.75, shown as 75%.
        assertEquals("US$11.99/month", text(activity, R.id.textView1MonthPrice));
        assertEquals("US$2.99/month", text(activity, R.id.textView12MonthsPrice));
        assertEquals("Save 75%", text(activity, R.id.textViewSavePercent));

        // within 24 hours the cache answers, whatever the store says now
        write("billing.catalogue.file", "{\"products\":["
                + "{\"productId\":\"sub_1_month\",\"price\":\"CHF 1111.99\",\"price_amount_micros\":1111990000," + P1M + "}]}");
        // The answer from the open above is cached, so the CHF price in the new catalogue is not
        // read.
        assertEquals("US$11.99/month", text(open(IapGeneralActivity.class, null), R.id.textView1MonthPrice));

        // past 24 hours the store is asked again; a price over ten characters gives the fallback
        activity.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).edit()
                .putLong("refresh_sku_prices_time3", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        activity = open(IapGeneralActivity.class, null);
        // CHF 1111.99 is eleven characters, over the ten allowed, so the month price falls back to
        // $9.50. The saving falls back to the config's 60%, which is not derived from the shown
        // prices.
        assertEquals("$9.50/month", text(activity, R.id.textView1MonthPrice));
        // The new catalogue lists no year product, yet the year price still shows US$2.99 from the
        // earlier answer.
        assertEquals("US$2.99/month", text(activity, R.id.textView12MonthsPrice));
        assertEquals("Save 60%", text(activity, R.id.textViewSavePercent));
    }

    @Test
    public void backAfterAPlanTapOffersThatPlansPromotion() throws Exception {
        // %d is the wait after a plan tap before back may offer a promotion; %% yields a literal
        // percent sign through String.format.
        String promotion = "{\"iap_config\":{\"promotion_config\":{\"min_millis_before_cancel\":%d,"
                + "\"saved_percent\":\"50%%\",\"month\":{\"product_id\":\"sub_1_month_promo\",\"price\":\"$5.99\"}}}}";
        // 60000 ms is one minute, far longer than the moment between the tap and back below.
        write("vpn.config.file", String.format(promotion, 60000));
        UserStore.user = new VpnUser(new VipInfo(null, false, 0));

        // too soon after the tap
        IapGeneralActivity activity = open(IapGeneralActivity.class, null);
        activity.findViewById(R.id.layout1Month).performClick();
        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Zero removes the wait.
        write("vpn.config.file", String.format(promotion, 0));
        activity = open(IapGeneralActivity.class, null);
        // no plan tapped, or a plan without a promotion
        activity.onBackPressed();
        activity.findViewById(R.id.layout12Months).performClick();
        // Only the month plan has a promotion, so back after the year tap starts nothing.
        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.layout1Month).performClick();
        activity.onBackPressed();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Back after the month tap opens the promotion screen.
        assertEquals(VipPromotionActivity.class.getName(), intent.getComponent().getClassName());

        VipPromotionActivity promo = open(VipPromotionActivity.class, intent);
        // Price and saving come from the promotion config; the regular price is the month plan's
        // $11.99.
        assertEquals("$5.99/month", text(promo, R.id.promotionPrice));
        assertEquals("Save 50%", text(promo, R.id.promotionSavedPercent));
        assertEquals("Regular price: $11.99", text(promo, R.id.promotionOriginPrice));
        promo.findViewById(R.id.promotionBuy).performClick();
        idle();
        String last = ShadowLog.getLogsForTag("StatAgent").get(ShadowLog.getLogsForTag("StatAgent").size() - 1).msg;
        // Buying on the promotion screen buys the promotion's own product.
        assertTrue(last, last.startsWith("vip_purchase_result") && last.contains("sku=sub_1_month_promo"));

        // once shown, not again within the day interval
        activity = open(IapGeneralActivity.class, null);
        activity.findViewById(R.id.layout1Month).performClick();
        activity.onBackPressed();
        // The promotion was shown above, so this tap and back start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
