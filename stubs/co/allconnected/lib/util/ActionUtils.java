/* Stand-in for the VPN SDK (co.allconnected.lib, served by no registry): the broadcast action
 * on which each load step is sent, with the step in a Serializable "step" extra. */
package co.allconnected.lib.util;

import android.content.Context;

public class ActionUtils {
    public static String getStepAction(Context context) {
        return context.getPackageName() + ".action.VPN_STEP";
    }
}
