package com.zentetro.vpnsecurity.privacy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.model.VpnServer;

import com.zentetro.vpnsecurity.privacy.activity.iap.IapGeneralActivity;
import com.zentetro.vpnsecurity.privacy.activity.iap.VipGuideActivity;
import com.zentetro.vpnsecurity.privacy.application.AppContext;
import com.zentetro.vpnsecurity.privacy.utils.ActivityHelper;
import com.zentetro.vpnsecurity.privacy.utils.ToastUtils;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

/**
 * The main screen: the connection state, and the way to the other screens.
 */
public class VpnMainActivity extends BaseActivity {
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

        if (ActivityHelper.isConnectOnStart(this) && !vpnAgent.isConnected()) {
            connect(null);
        }
        if (((AppContext) getApplication()).isVipGuidePending()) {
            startActivity(new Intent(this, VipGuideActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The server list returns the picked server, or none for auto-select.
        if (requestCode == REQUEST_SERVER && resultCode == RESULT_OK) {
            connect(data == null ? null : (VpnServer) data.getSerializableExtra("vpn_server"));
        }
    }

    /**
     * A null server connects to the best one.
     */
    private void connect(VpnServer server) {
        if (!vpnAgent.connect(server)) {
            ToastUtils.showToast(this, R.string.main_no_server);
        }
        updateStatus();
    }

    private void updateStatus() {
        if (vpnAgent.isConnected()) {
            statusText.setText(getString(R.string.main_status_connected, vpnAgent.getConnectedServer().flag));
            connectButton.setText(R.string.main_disconnect);
        } else {
            statusText.setText(R.string.main_status_disconnected);
            connectButton.setText(R.string.main_connect);
        }
    }

    public void toggleConnection(View view) {
        if (vpnAgent.isConnected()) {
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

    public void openPremium(View view) {
        startActivity(new Intent(this, IapGeneralActivity.class).putExtra("entrance", "main"));
    }
}
