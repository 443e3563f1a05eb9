/* Stand-in for the VPN SDK's user store (co.allconnected.lib, served by no registry). User info
 * comes from a sign-in service, which is not rebuilt: VpnAgent.refreshUserInfo answers a non-VIP
 * user, and only a test sets a VIP one here. */
package co.allconnected.lib.utils;

import co.allconnected.lib.model.VpnUser;

public class UserStore {
    /** Null until the user info has been loaded. */
    public static volatile VpnUser user;

    /** VIP while the subscription's expire time lies ahead. */
    public static boolean isVip() {
        VpnUser current = user;
        return current != null && current.getVipInfo().getExpireTime() > System.currentTimeMillis();
    }
}
