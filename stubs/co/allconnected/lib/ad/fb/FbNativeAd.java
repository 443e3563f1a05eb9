/* Stand-in for the VPN SDK's Facebook native ad (co.allconnected.lib, served by no registry): a
 * plain view under the app's "admobRootView" id, the id its host looks for native ads by. */
package co.allconnected.lib.ad.fb;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.allconnected.lib.ad.base.BaseAd;

public class FbNativeAd extends BaseAd {
    private final ViewGroup nativeAdView;

    public FbNativeAd(Context context) {
        nativeAdView = new FrameLayout(context);
        nativeAdView.setId(context.getResources().getIdentifier("admobRootView", "id", context.getPackageName()));
        TextView label = new TextView(context);
        label.setText("Ad");
        nativeAdView.addView(label);
    }

    public ViewGroup getNativeAdView() {
        return nativeAdView;
    }
}
