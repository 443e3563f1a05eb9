/* Stand-in for the VPN SDK's AdMob banner (co.allconnected.lib, served by no registry); see BaseAd. */
package co.allconnected.lib.ad.admob;

import co.allconnected.lib.ad.base.BaseAd;

public class AdmobBannerAd extends BaseAd {
}
