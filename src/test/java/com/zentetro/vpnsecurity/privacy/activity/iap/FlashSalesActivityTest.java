/*
 * Checks the flash sale screen. offer() builds an intent carrying every offer field. The first
 * test reads the texts back, taps the buy button and follows the purchase through its dialog and
 * the StatAgent log. The second test shows that one missing field makes the screen finish at once.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlashSalesActivityTest {

    private static Intent offer() {
        return new Intent().putExtra("title", "Flash sale").putExtra("description", "Half price today")
                .putExtra("product_id", "sub_12_months").putExtra("action_text", "Go premium")
                .putExtra("dismiss_text", "Later").putExtra("announcement", "Renews yearly")
                .putExtra("entrance", "push");
    }

    @Test
    public void showsTheOfferBuysItsProductAndClosesWhenTheDialogGoes() {
        FlashSalesActivity activity = Robolectric.buildActivity(FlashSalesActivity.class, offer()).setup().get();
        assertEquals("Flash sale", ((TextView) activity.findViewById(R.id.flashSalesTitle)).getText().toString());
        assertEquals("Half price today", ((TextView) activity.findViewById(R.id.flashSalesDescription)).getText().toString());
        assertEquals("Go premium", ((TextView) activity.findViewById(R.id.goPremium)).getText().toString());
        assertEquals("Later", ((TextView) activity.findViewById(R.id.dismiss)).getText().toString());
        assertEquals("Renews yearly", ((TextView) activity.findViewById(R.id.announcement)).getText().toString());

        activity.findViewById(R.id.goPremium).performClick();
        // A dialog stays up while the purchase runs, and the screen stays open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // Running the main looper delivers the purchase answer, which closes the dialog and
        // finishes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        // The StatAgent messages are joined so a failure prints them all. Both the purchase with
        // its sku and the dismiss with its source must be present.
        String stats = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatAgent")) {
            stats += item.msg + "\n";
        }
        assertTrue(stats, stats.contains("sku=sub_12_months") && stats.contains("dismiss {source=flash_sales}"));
    }

    @Test
    public void finishesAtOnceWhenAnExtraIsMissing() {
        Intent intent = offer();
        intent.removeExtra("announcement");
        assertTrue(Robolectric.buildActivity(FlashSalesActivity.class, intent).setup().get().isFinishing());
        // The full offer does not finish, so the finish above comes from the missing announcement
        // alone.
        assertFalse(Robolectric.buildActivity(FlashSalesActivity.class, offer()).setup().get().isFinishing());
    }
}
