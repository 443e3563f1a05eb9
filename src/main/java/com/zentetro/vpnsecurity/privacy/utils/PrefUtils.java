/*
 * Keeps the app's flags in one private preferences file, "app.prefs"; prefs is package-visible so
 * the other helpers here share that file.
 */
package com.zentetro.vpnsecurity.privacy.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE);
    }

    public static void setVipGuideShown(Context context) {
        // Nothing here ever sets it back to false.
        prefs(context).edit().putBoolean("vip_guide_shown", true).apply();
    }

    public static boolean isVipGuideShown(Context context) {
        return prefs(context).getBoolean("vip_guide_shown", false);
    }
}
