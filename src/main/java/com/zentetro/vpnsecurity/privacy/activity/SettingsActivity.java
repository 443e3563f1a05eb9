/*
 * Shows the settings screen. It has two switches that read and write stored flags, a link to the
 * about screen, and, only when the VPN agent allows protocol switching, a radio group that picks
 * the "ov" or "ipsec" protocol. onCreate sets context before initViews, because every lookup and
 * listener there uses it. Each switch is set from its stored value before the shared listener is
 * attached, so loading the screen writes nothing and shows no dialog. Turning notifications off
 * saves the flag first and then asks for confirmation; answering no checks the switch again, which
 * goes back through the same listener and saves true.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import co.allconnected.lib.ACVpnService;
import co.allconnected.lib.VpnAgent;

import com.zentetro.vpnsecurity.privacy.utils.ActivityHelper;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

public class SettingsActivity extends BaseActivity {

    /**
     * Set to this in onCreate and used by the listeners below; it is null until then.
     */
    private Context context;
    private SwitchCompat notificationSwitch;
    /**
     * One listener serves both switches and tells them apart by view id; an id that matches
     * neither is ignored.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (compoundButton.getId() == R.id.connect_vpn_starts_btn) {
                ActivityHelper.setConnectOnStart(context, isChecked);
            } else if (compoundButton.getId() == R.id.switchNotification) {
                ACVpnService.setNotificationEnabled(context, isChecked);
                // Only the switch to off asks for confirmation, so re-checking the switch from the
                // dialog does not open the dialog again.
                if (!isChecked) {
                    showNotificationDialog();
                }
            }
        }
    };

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Works only because setSupportActionBar has just installed the toolbar; with the calls
        // swapped, getSupportActionBar could return null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.textview_about_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, AboutActivity.class));
            }
        });

        SwitchCompat connectOnStartSwitch = findViewById(R.id.connect_vpn_starts_btn);
        notificationSwitch = findViewById(R.id.switchNotification);
        boolean connectOnStart = ActivityHelper.isConnectOnStart(context);
        boolean notificationEnabled = ACVpnService.isNotificationEnabled(context);

        // The stored values are applied before the listener is attached, so these setChecked calls
        // do not write the flags back or show the dialog.
        connectOnStartSwitch.setChecked(connectOnStart);
        notificationSwitch.setChecked(notificationEnabled);
        connectOnStartSwitch.setOnCheckedChangeListener(checkedChangeListener);
        notificationSwitch.setOnCheckedChangeListener(checkedChangeListener);

        if (VpnAgent.getInstance(context).isProtocolSwitchEnabled()) {
            findViewById(R.id.tvConnectionMode).setVisibility(View.VISIBLE);
            RadioGroup rgGroup = findViewById(R.id.rgMode);
            rgGroup.setVisibility(View.VISIBLE);
            findViewById(R.id.tvOpenVpn).setVisibility(View.VISIBLE);
            findViewById(R.id.tvIPsec).setVisibility(View.VISIBLE);
            findViewById(R.id.divider1).setVisibility(View.VISIBLE);

            // Any protocol other than exactly "ov", including null, selects the IPsec button.
            if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "ov")) {
                rgGroup.check(R.id.rbOpenVpn);
            } else {
                rgGroup.check(R.id.rbIPsec);
            }

            // Attached after the initial check, so the preselection above does not call
            // applyProtocol.
            rgGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int id) {
                    VpnAgent vpnAgent = VpnAgent.getInstance(context);
                    if (id == R.id.rbOpenVpn) {
                        vpnAgent.setProtocol("ov");
                        // setProtocol must come before applyProtocol, because the apply step runs
                        // on whatever protocol was last set.
                        vpnAgent.applyProtocol();
                    } else if (id == R.id.rbIPsec) {
                        vpnAgent.setProtocol("ipsec");
                        vpnAgent.applyProtocol();
                    }
                }
            });
        }
    }

    private void showNotificationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notification_switch_title);
        builder.setMessage(R.string.notification_switch_message);
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This re-check fires the switch listener with true, which saves notifications as
                // enabled without opening the dialog again.
                notificationSwitch.setChecked(true);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.show();
        // Touches outside the dialog do not dismiss it, so the user answers through one of its
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        // Must be set before initViews, whose listeners and preference reads use context.
        context = this;
        initViews();
    }
}
