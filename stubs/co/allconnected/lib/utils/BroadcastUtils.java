/* Stand-in for the VPN SDK (co.allconnected.lib, served by no registry): the same step action as
 * ActionUtils, under the SDK's second name for it. */
package co.allconnected.lib.utils;

import android.content.Context;

import co.allconnected.lib.util.ActionUtils;

public class BroadcastUtils {
    public static String getStepAction(Context context) {
        return ActionUtils.getStepAction(context);
    }
}
