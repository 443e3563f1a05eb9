/*
 * App helpers: a text share intent that carries this package's store link, a check of whether a
 * package is installed, and stats events passed on to StatAgent.
 */
package com.zentetro.vpnsecurity.privacy.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import co.allconnected.lib.stat.StatAgent;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

import java.util.Map;

public class AppUtils {

    /**
     * A plain-text invitation to install this app from its store page.
     */
    public static Intent getShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The share_text format gets the store page link built from this app's package name, so it
        // follows whatever id the build has.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text,
                "https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        return intent;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 ask for no extra info; only whether the lookup throws decides the answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void logEvent(Context context, String event) {
        // Both one-argument forms send the event with null parameters.
        sendEvent(context, event, null);
    }

    public static void sendEvent(Context context, String event) {
        sendEvent(context, event, null);
    }

    public static void sendEvent(Context context, String event, Map<String, String> params) {
        StatAgent.onEvent(context, event, params);
    }
}
