/* Stand-in for the VPN SDK's user model (co.allconnected.lib, served by no registry). */
package co.allconnected.lib.model;

public class VpnUser {
    private final VipInfo vipInfo;

    public VpnUser(VipInfo vipInfo) {
        this.vipInfo = vipInfo;
    }

    public VipInfo getVipInfo() {
        return vipInfo;
    }

    /** The SDK's second name for the subscription record. */
    public VipInfo getSubscription() {
        return getVipInfo();
    }
}
