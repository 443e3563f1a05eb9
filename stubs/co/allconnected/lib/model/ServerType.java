/* Stand-in for the VPN SDK's server kinds (co.allconnected.lib, served by no registry); the value
 * is a VpnServer's type. */
package co.allconnected.lib.model;

public enum ServerType {
    FREE(0);

    public final int type;

    ServerType(int type) {
        this.type = type;
    }
}
