/* Stand-in for the VPN SDK's server model (co.allconnected.lib, served by no registry). */
package co.allconnected.lib.model;

import android.text.TextUtils;

import java.io.Serializable;

public class VpnServer implements Serializable {
    /** ServerType's value, or 2 for the auto-select entry. */
    public int type;
    /** Ping time in ms; negative when the server could not be measured. */
    public int delay = -1;
    /** Country code of the server's area. */
    public String flag;
    public String host;
    public int port;

    public boolean isSameArea(VpnServer other) {
        return other != null && TextUtils.equals(flag, other.flag);
    }
}
