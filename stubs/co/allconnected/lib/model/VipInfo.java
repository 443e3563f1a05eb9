/* Stand-in for the VPN SDK's subscription record (co.allconnected.lib, served by no registry). */
package co.allconnected.lib.model;

public class VipInfo {
    private final String productId;
    private final boolean autoRenewing;
    private final long expireTime;

    /** expireTime is in epoch milliseconds; a user without a subscription has no product and 0. */
    public VipInfo(String productId, boolean autoRenewing, long expireTime) {
        this.productId = productId;
        this.autoRenewing = autoRenewing;
        this.expireTime = expireTime;
    }

    public String getProductId() {
        return productId;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
