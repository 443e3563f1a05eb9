/*
 * Tests the VIP guide. Opening it records in preferences that it was shown and clears the
 * application's pending flag. Its try-free button buys the one-month trial product. Leaving it by
 * purchase, by the close button or by back each starts VpnMainActivity and finishes the guide. The
 * second test starts with no user info, where the purchase must wait for the user info refresh.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import co.allconnected.lib.model.VipInfo;
import co.allconnected.lib.model.VpnUser;
import co.allconnected.lib.net.ServerLoader;
import co.allconnected.lib.utils.UserStore;

import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;
import com.zentetro.vpnsecurity.privacy.application.AppContext;
import com.zentetro.vpnsecurity.privacy.utils.PrefUtils;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VipGuideActivityTest {

    @After
    public void tearDown() {
        UserStore.user = null;
    }

    private static VipGuideActivity open() {
        return Robolectric.buildActivity(VipGuideActivity.class).setup().get();
    }

    private static void assertMainOpened(Activity activity) {
        // Pops the next started intent; a NullPointerException follows if nothing was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VpnMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static void assertTrialBought() {
        List<ShadowLog.LogItem> stats = ShadowLog.getLogsForTag("StatAgent");
        // Only the last StatAgent message counts, so it must be the purchase result with the trial
        // sku.
        String last = stats.get(stats.size() - 1).msg;
        assertTrue(last, last.startsWith("vip_purchase_result") && last.contains("sku=sub_1_month_trial"));
    }

    @Test
    public void marksItselfShownBuysTheTrialAndEveryExitOpensMain() {
        // User info is present, so try-free buys at once.
        UserStore.user = new VpnUser(new VipInfo(null, false, 0));
        VipGuideActivity activity = open();
        AppContext app = (AppContext) activity.getApplication();
        assertTrue(PrefUtils.isVipGuideShown(app));
        assertFalse(app.isVipGuidePending());

        activity.findViewById(R.id.guideTryFree).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Idling delivers the store's answer, which closes the dialog, logs the purchase and opens
        // the main screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrialBought();
        assertMainOpened(activity);

        activity = open();
        activity.findViewById(R.id.guideClose).performClick();
        assertMainOpened(activity);

        activity = open();
        activity.onBackPressed();
        assertMainOpened(activity);
    }

    @Test
    public void tryFreeWithoutUserInfoWaitsForItThenBuys() throws Exception {
        // Waits for the app's load to end and drains its results before the user is cleared, so
        // try-free below finds no user info.
        while (ServerLoader.isRunning()) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        UserStore.user = null;
        VipGuideActivity activity = open();

        activity.findViewById(R.id.guideTryFree).performClick();
        // the user info is asked for first; the purchase follows its refresh broadcast
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Polls for up to 500 rounds of 10 ms. It sleeps between idles so the user info request
        // can answer off the main looper; idling then delivers the refresh broadcast and the
        // purchase that follows it.
        for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrialBought();
        assertMainOpened(activity);
    }
}
