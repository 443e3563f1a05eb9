/* Stand-in for the VPN SDK's Facebook banner (co.allconnected.lib, served by no registry); see BaseAd. */
package co.allconnected.lib.ad.fb;

import co.allconnected.lib.ad.base.BaseAd;

public class FbBannerAd extends BaseAd {
}
