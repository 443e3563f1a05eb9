/* Stand-in for the VPN SDK's ads (co.allconnected.lib, served by no registry). Ad networks are not
 * rebuilt: a banner is the layout its host gives, shown without an ad in it. */
package co.allconnected.lib.ad.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseAd {
    private View adView;

    /** Inflates the banner layout and adds it to the parent with the given params. */
    public void attachTo(ViewGroup parent, int layoutId, ViewGroup.LayoutParams params) {
        adView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        parent.addView(adView, params);
    }

    public View getAdView() {
        return adView;
    }
}
