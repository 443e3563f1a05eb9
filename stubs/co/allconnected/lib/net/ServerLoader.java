/* Stand-in for the VPN SDK's server loader (co.allconnected.lib, served by no registry). A load
 * runs off the main thread: it signs the user in, reads the server list from a local JSON file
 * named by the system property "vpn.servers.file" (default stubs/data/servers.json), pings the
 * servers and broadcasts each step it reaches on ActionUtils.getStepAction. A server's delay is
 * its "delay" in the file, or else the time a TCP connect to its host and port takes. */
package co.allconnected.lib.net;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.model.VpnServer;
import co.allconnected.lib.util.ActionUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ServerLoader {
    private static volatile boolean running;
    private static volatile boolean forceRefresh;
    private static volatile STEP currentStep;
    private static volatile Context appContext;

    public static boolean isRunning() {
        return running;
    }

    /** Makes a running load drop its pings and load again. */
    public static void setForceRefresh(boolean force) {
        forceRefresh = force;
    }

    public static STEP getCurrentStep() {
        return currentStep;
    }

    /** Starts a load, or makes the running one load again, for the application of the context. */
    public static synchronized void start(Context context) {
        appContext = context.getApplicationContext();
        if (running) {
            forceRefresh = true;
            return;
        }
        running = true;
        currentStep = STEP.STEP_REFRESH_USER_INFO;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    do {
                        forceRefresh = false;
                        loadOnce(appContext);
                        broadcast(appContext, STEP.STEP_FINISH);
                    } while (loadAgain());
                } finally {
                    running = false;
                }
            }
        }, "ServerLoader").start();
    }

    /** A refresh asked for during a load makes it load again; otherwise the load ends here. */
    private static synchronized boolean loadAgain() {
        running = forceRefresh;
        return running;
    }

    private static void loadOnce(Context context) {
        VpnAgent agent = VpnAgent.getInstance(context);
        VpnAgent.signIn();
        broadcast(context, STEP.STEP_REFRESH_USER_INFO);

        List<VpnServer> servers = new ArrayList<>();
        try {
            File file = new File(System.getProperty("vpn.servers.file", "stubs/data/servers.json"));
            JSONArray list = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("servers");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                VpnServer server = new VpnServer();
                server.type = item.optInt("type", 0);
                server.flag = item.optString("flag");
                server.host = item.optString("host");
                server.port = item.optInt("port");
                server.delay = item.optInt("delay", -1);
                // a server without a host cannot be connected to
                if (!TextUtils.isEmpty(server.host)) {
                    servers.add(server);
                }
            }
        } catch (Exception e) {
            broadcast(context, STEP.STEP_FAIL_TO_AUTHORIZE);
            return;
        }
        broadcast(context, STEP.STEP_FILTER_SERVER_SUCCESS);

        boolean ipsec = TextUtils.equals(agent.getProtocol(), "ipsec");
        broadcast(context, ipsec ? STEP.STEP_PING_SERVER_IPSEC : STEP.STEP_PING_SERVER);
        boolean reached = false;
        for (VpnServer server : servers) {
            if (server.delay < 0) {
                server.delay = ping(server);
            }
            reached |= server.delay >= 0;
        }
        if (forceRefresh) {
            broadcast(context, STEP.STEP_PING_SERVER_CANCEL);
            return;
        }
        agent.setServers(servers);
        if (ipsec) {
            broadcast(context, reached ? STEP.STEP_PING_SERVER_SUCCESS_IPSEC : STEP.STEP_PING_SERVER_ERROR_IPSEC);
        } else {
            broadcast(context, reached ? STEP.STEP_PING_SERVER_SUCCESS : STEP.STEP_PING_SERVER_ERROR);
        }
    }

    /** Milliseconds a TCP connect takes, or -1 when it fails. */
    private static int ping(VpnServer server) {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server.host, server.port), 1500);
            return (int) ((System.nanoTime() - start) / 1000000);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Sends the step on the main thread, in the order the steps are reached. */
    public static void broadcast(final Context context, STEP step) {
        currentStep = step;
        final Intent intent = new Intent(ActionUtils.getStepAction(context));
        intent.putExtra("step", step);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(intent);
            }
        });
    }
}
