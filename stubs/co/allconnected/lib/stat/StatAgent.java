/* Stand-in for the VPN SDK's statistics (co.allconnected.lib, served by no registry): events are
 * written to the log. */
package co.allconnected.lib.stat;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class StatAgent {
    public static void onEvent(Context context, String event, Map<String, String> params) {
        Log.i("StatAgent", event + (params == null ? "" : " " + params));
    }
}
