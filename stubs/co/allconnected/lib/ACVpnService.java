/* Stand-in for the VPN SDK's service (co.allconnected.lib, served by no registry): only its
 * notification setting, kept in preferences. The tunnel itself is a device and is not rebuilt. */
package co.allconnected.lib;

import android.content.Context;

public class ACVpnService {
    public static void setNotificationEnabled(Context context, boolean enabled) {
        VpnAgent.prefs(context).edit().putBoolean("notification_enabled", enabled).apply();
    }

    public static boolean isNotificationEnabled(Context context) {
        return VpnAgent.prefs(context).getBoolean("notification_enabled", true);
    }
}
