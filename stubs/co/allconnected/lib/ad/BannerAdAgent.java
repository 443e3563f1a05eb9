/* Stand-in for the VPN SDK's banner agent (co.allconnected.lib, served by no registry). When its
 * host enables its placement, it offers the host one ad of each kind that the "banner_config"
 * remote config lists for that placement ("admob", "fb_banner" or "fb_native"), in list order,
 * the position being the priority; offers are made on the main thread once the host has been set up. */
package co.allconnected.lib.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.allconnected.lib.ad.admob.AdmobBannerAd;
import co.allconnected.lib.ad.base.BaseAd;
import co.allconnected.lib.ad.fb.FbBannerAd;
import co.allconnected.lib.ad.fb.FbNativeAd;
import co.allconnected.lib.stat.config.ConfigStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerAdAgent {
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The host is the activity that shows the banner. */
    public BannerAdAgent(final BannerAdHost host) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String placement = host.getPlacement();
                JSONObject config = ConfigStore.getJsonObject("banner_config");
                JSONArray kinds = config == null ? null : config.optJSONArray(placement);
                if (kinds == null || !host.isAdEnabled(placement)) {
                    return;
                }
                for (int i = 0; i < kinds.length(); i++) {
                    BaseAd ad = create(kinds.optString(i), (Context) host);
                    if (ad != null) {
                        host.showBannerAd(ad, i);
                    }
                }
            }
        });
    }

    private static BaseAd create(String kind, Context context) {
        switch (kind) {
            case "admob":
                return new AdmobBannerAd();
            case "fb_banner":
                return new FbBannerAd();
            case "fb_native":
                return new FbNativeAd(context);
            default:
                return null;
        }
    }

    /** Drops offers not yet made. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
