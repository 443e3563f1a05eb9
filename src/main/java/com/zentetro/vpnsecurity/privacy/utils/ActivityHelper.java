/*
 * Saves and reads the connect-on-start switch in the preferences file that PrefUtils opens.
 */
package com.zentetro.vpnsecurity.privacy.utils;

import android.content.Context;

public class ActivityHelper {

    /**
     * Whether the main screen connects the VPN when the app starts.
     */
    public static void setConnectOnStart(Context context, boolean connect) {
        PrefUtils.prefs(context).edit().putBoolean("connect_on_start", connect).apply();
    }

    public static boolean isConnectOnStart(Context context) {
        // Off until the switch is first saved.
        return PrefUtils.prefs(context).getBoolean("connect_on_start", false);
    }
}
