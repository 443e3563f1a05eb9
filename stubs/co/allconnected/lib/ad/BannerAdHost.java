/* Stand-in for the VPN SDK's ad host interface (co.allconnected.lib, served by no registry). */
package co.allconnected.lib.ad;

import co.allconnected.lib.ad.base.BaseAd;

public interface BannerAdHost {
    /** Places the ad; false when it is refused. A smaller priority value ranks higher. */
    boolean showBannerAd(BaseAd adData, int priority);

    boolean isAdEnabled(String placement);

    void onAdClosed();

    String getPlacement();
}
