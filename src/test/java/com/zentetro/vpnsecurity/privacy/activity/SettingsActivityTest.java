/*
 * Drives SettingsActivity under Robolectric. One test checks that saved settings show on create,
 * that toggling them saves, that the protocol buttons switch the VpnAgent's protocol and that
 * About opens a page with the version. The other checks that turning notifications off asks first,
 * and that answering no turns them back on.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import co.allconnected.lib.ACVpnService;
import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.net.ServerLoader;

import com.zentetro.vpnsecurity.privacy.utils.ActivityHelper;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Waits for a server load still running in the background and then runs what it posted to the
     * main looper, so its work does not spill into the next test.
     */
    @After
    public void tearDown() throws InterruptedException {
        while (ServerLoader.isRunning()) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsAndKeepsSettingsOpensAboutAndSwitchesProtocol() {
        // Set before the activity is built, since the switches and radio group show these values
        // on create.
        ActivityHelper.setConnectOnStart(app, true);
        ACVpnService.setNotificationEnabled(app, false);
        VpnAgent.getInstance(app).setProtocol("ipsec");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        SwitchCompat connect = activity.findViewById(R.id.connect_vpn_starts_btn);
        assertTrue(connect.isChecked());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switchNotification)).isChecked());
        connect.setChecked(false);
        // Unchecking the switch saves at once, with no confirmation.
        assertFalse(ActivityHelper.isConnectOnStart(app));

        RadioGroup mode = activity.findViewById(R.id.rgMode);
        assertEquals(View.VISIBLE, mode.getVisibility());
        assertEquals(R.id.rbIPsec, mode.getCheckedRadioButtonId());
        activity.findViewById(R.id.rbOpenVpn).performClick();
        // Checked rbIPsec mirrors "ipsec"; a click on rbOpenVpn stores "ov".
        assertEquals("ov", VpnAgent.getInstance(app).getProtocol());

        activity.findViewById(R.id.textview_about_us).performClick();
        // About opens by an intent, so the page is built from that intent to read its version
        // line.
        Intent about = shadowOf(activity).getNextStartedActivity();
        TextView version = Robolectric.buildActivity(AboutActivity.class, about).setup().get().findViewById(R.id.tv_version);
        assertEquals("Version 1.0", version.getText().toString());
    }

    @Test
    public void notificationOffAsksAndNoTurnsItBackOn() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat notification = activity.findViewById(R.id.switchNotification);
        assertTrue(notification.isChecked());

        notification.setChecked(false);
        // The setting is off as soon as the switch is, before the dialog is answered.
        assertFalse(ACVpnService.isNotificationEnabled(app));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the click's posted work before checking that the switch and the setting are back
        // on.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notification.isChecked());
        assertTrue(ACVpnService.isNotificationEnabled(app));
    }
}
