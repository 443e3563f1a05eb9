/* Stand-in for the VPN SDK's agent (co.allconnected.lib, served by no registry): protocol, server
 * list, auto-select, user info and connection state. The tunnel is a device and is not rebuilt:
 * connect() records the server it would run through. User info comes from a sign-in service,
 * also not rebuilt: it answers a user without a subscription. */
package co.allconnected.lib;

import android.content.Context;
import android.content.SharedPreferences;

import co.allconnected.lib.model.ServerType;
import co.allconnected.lib.model.VipInfo;
import co.allconnected.lib.model.VpnServer;
import co.allconnected.lib.model.VpnUser;
import co.allconnected.lib.net.STEP;
import co.allconnected.lib.net.ServerLoader;
import co.allconnected.lib.stat.config.ConfigStore;
import co.allconnected.lib.utils.UserStore;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class VpnAgent {
    private static VpnAgent instance;

    private final Context context;
    private volatile List<VpnServer> servers = new ArrayList<>();
    private boolean autoSelect = true;
    private VpnServer connectedServer;
    private boolean needsReconnect;

    private VpnAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    /** One agent per application. */
    public static synchronized VpnAgent getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new VpnAgent(context);
        }
        return instance;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("vpn_sdk.prefs", Context.MODE_PRIVATE);
    }

    /** Set by "protocol_switch" in the "vpn_config" remote config. */
    public boolean isProtocolSwitchEnabled() {
        JSONObject config = ConfigStore.getJsonObject("vpn_config");
        return config != null && config.optBoolean("protocol_switch");
    }

    /** "ov" (OpenVPN, the default) or "ipsec". */
    public String getProtocol() {
        return prefs(context).getString("protocol", "ov");
    }

    public void setProtocol(String protocol) {
        prefs(context).edit().putString("protocol", protocol).apply();
    }

    /** The servers are pinged again for the protocol; a running connection must reconnect to use it. */
    public void applyProtocol() {
        needsReconnect = isConnected();
        loadServers(true);
    }

    /** Loads the server list unless one is loaded already and no refresh is asked for. */
    public void loadServers(boolean refresh) {
        if (refresh || servers.isEmpty()) {
            ServerLoader.start(context);
        }
    }

    public List<VpnServer> getServers(ServerType type) {
        List<VpnServer> result = new ArrayList<>();
        for (VpnServer server : servers) {
            if (server.type == type.type) {
                result.add(server);
            }
        }
        return result;
    }

    public void setServers(List<VpnServer> servers) {
        this.servers = servers;
    }

    public boolean isAutoSelect() {
        return autoSelect;
    }

    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }

    /**
     * The reachable server with the smallest delay in the area of the given one, or in any area
     * when it is null; null when none is reachable.
     */
    public VpnServer findBestServer(VpnServer area) {
        VpnServer best = null;
        for (VpnServer server : servers) {
            if (server.delay >= 0 && (area == null || server.isSameArea(area))
                    && (best == null || server.delay < best.delay)) {
                best = server;
            }
        }
        return best;
    }

    /** Connects through the given server, or the best one when it is null; false when there is none. */
    public boolean connect(VpnServer server) {
        VpnServer target = server != null ? server : findBestServer(null);
        if (target == null) {
            return false;
        }
        connectedServer = target;
        needsReconnect = false;
        return true;
    }

    public void disconnect() {
        connectedServer = null;
        needsReconnect = false;
    }

    public boolean isConnected() {
        return connectedServer != null;
    }

    public VpnServer getConnectedServer() {
        return connectedServer;
    }

    public boolean needsReconnect() {
        return needsReconnect;
    }

    /** Asks the sign-in service for the user off the main thread, then broadcasts STEP_REFRESH_USER_INFO. */
    public void refreshUserInfo(boolean force) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                signIn();
                ServerLoader.broadcast(context, STEP.STEP_REFRESH_USER_INFO);
            }
        }, "UserInfo").start();
    }

    /** The sign-in stand-in: a user already known is kept, a new one has no subscription. */
    public static void signIn() {
        if (UserStore.user == null) {
            UserStore.user = new VpnUser(new VipInfo(null, false, 0));
        }
    }
}
