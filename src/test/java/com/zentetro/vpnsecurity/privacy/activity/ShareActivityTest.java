/*
 * Checks the three share routes of ShareActivity: the chooser around a text send, the app's own
 * APK sent to Bluetooth, and the direct option that shows only while its package is installed and
 * toasts when no activity can take its intent.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Test
    public void sharesByChooserBluetoothAndWhatsappWhenInstalled() throws Exception {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // With that package not installed, the option is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_whatsapp_share).getVisibility());

        activity.findViewById(R.id.tv_more_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());

        // Robolectric's APK file (resources.ap_) exists.
        activity.findViewById(R.id.tv_bluetooth_share).performClick();
        Intent bluetooth = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.bluetooth", bluetooth.getPackage());
        String apk = activity.getApplicationInfo().sourceDir;
        // The stream is a file URI of the installed APK at sourceDir.
        assertEquals(Uri.fromFile(new File(apk)), bluetooth.getParcelableExtra(Intent.EXTRA_STREAM));

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(whatsapp);
        // A new activity is built because the option's visibility is decided on create.
        activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        activity.findViewById(R.id.tv_whatsapp_share).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        // The direct send carries the same text as the chooser's send.
        assertEquals(share.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT));

        // No activity takes it: the launch fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes an unresolvable start throw, which the activity answers with
        // a toast.
        activity.findViewById(R.id.tv_whatsapp_share).performClick();
        assertEquals("Failed to launch WhatsApp, Sorry.", ShadowToast.getTextOfLatestToast());
    }
}
