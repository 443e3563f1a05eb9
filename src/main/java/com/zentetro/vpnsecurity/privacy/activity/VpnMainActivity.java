/*
 * Runs the main screen around the shared VpnAgent. onCreate may connect at once and then opens at
 * most one offer page, the VIP guide before any flash sale. onResume and each connect or
 * disconnect redraw the status text and the button from the agent's state. The server list is
 * opened for a result, and the server it returns goes through the same connect path; a null server
 * means the best one, and a failed connect shows a toast.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.model.VpnServer;
import co.allconnected.lib.stat.config.ConfigStore;
import co.allconnected.lib.utils.UserStore;

import com.zentetro.vpnsecurity.privacy.activity.iap.FlashSalesActivity;
import com.zentetro.vpnsecurity.privacy.activity.iap.IapGeneralActivity;
import com.zentetro.vpnsecurity.privacy.activity.iap.IapLayoutTestActivity;
import com.zentetro.vpnsecurity.privacy.activity.iap.VipGuideActivity;
import com.zentetro.vpnsecurity.privacy.application.AppContext;
import com.zentetro.vpnsecurity.privacy.utils.ActivityHelper;
import com.zentetro.vpnsecurity.privacy.utils.ToastUtils;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

import org.json.JSONObject;

/**
 * The main screen: the connection state, and the way to the other screens.
 */
public class VpnMainActivity extends BaseActivity {
    /**
     * Request code for the server list; onActivityResult acts only on this code together with
     * RESULT_OK.
     */
    private static final int REQUEST_SERVER = 1;

    private VpnAgent vpnAgent;
    private TextView statusText;
    private Button connectButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        vpnAgent = VpnAgent.getInstance(this);
        statusText = findViewById(R.id.textViewStatus);
        connectButton = findViewById(R.id.buttonConnect);

        // Runs only when the connect-on-start setting is on and the agent is not already
        // connected, so a recreated screen does not connect a second time.
        if (ActivityHelper.isConnectOnStart(this) && !vpnAgent.isConnected()) {
            connect(null);
        }
        // The VIP guide comes first; otherwise a flash sale in the remote config is offered to a
        // user who is not VIP.
        JSONObject flashSales = ConfigStore.getJsonObject("flash_sales");
        if (((AppContext) getApplication()).isVipGuidePending()) {
            startActivity(new Intent(this, VipGuideActivity.class));
        } else if (flashSales != null && !UserStore.isVip()) {
            Intent intent = new Intent(this, FlashSalesActivity.class).putExtra("entrance", "flash_sales");
            // Six config fields are copied one by one; optString never returns null, so a field
            // the config lacks still arrives as a string extra.
            for (String key : new String[]{"title", "description", "product_id", "action_text", "dismiss_text", "announcement"}) {
                intent.putExtra(key, flashSales.optString(key));
            }
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawn on every return to the screen, since the connection may have changed while
        // another page was in front.
        updateStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The server list returns the picked server, or none for auto-select.
        if (requestCode == REQUEST_SERVER && resultCode == RESULT_OK) {
            // A result with no data, or with no vpn_server extra, gives null and so an
            // auto-selected server.
            connect(data == null ? null : (VpnServer) data.getSerializableExtra("vpn_server"));
        }
    }

    /**
     * A null server connects to the best one.
     */
    private void connect(VpnServer server) {
        // connect reports false when no server could be used; the status is redrawn either way so
        // that the button matches the agent.
        if (!vpnAgent.connect(server)) {
            ToastUtils.showToast(this, R.string.main_no_server);
        }
        updateStatus();
    }

    private void updateStatus() {
        if (vpnAgent.isConnected()) {
            // The connected server's flag fills the main_status_connected format.
            statusText.setText(getString(R.string.main_status_connected, vpnAgent.getConnectedServer().flag));
            connectButton.setText(R.string.main_disconnect);
        } else {
            statusText.setText(R.string.main_status_disconnected);
            connectButton.setText(R.string.main_connect);
        }
    }

    public void toggleConnection(View view) {
        if (vpnAgent.isConnected()) {
            // Disconnect redraws here; the connect branch redraws inside connect.
            vpnAgent.disconnect();
            updateStatus();
        } else {
            connect(null);
        }
    }

    public void openServers(View view) {
        startActivityForResult(new Intent(this, SimpleServersActivity.class), REQUEST_SERVER);
    }

    public void openSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void openShare(View view) {
        startActivity(new Intent(this, ShareActivity.class));
    }

    /**
     * A layout test in the remote config opens the page of its mode; otherwise the general page.
     */
    public void openPremium(View view) {
        JSONObject layoutTest = ConfigStore.getJsonObject("iap_layout_test");
        Intent intent = layoutTest == null ? new Intent(this, IapGeneralActivity.class)
                : new Intent(this, IapLayoutTestActivity.class).putExtra("mode", layoutTest.optString("mode"));
        startActivity(intent.putExtra("entrance", "main"));
    }
}
