/*
 * Guide screen offering a one-month trial subscription, where each exit path opens
 * VpnMainActivity. onCreate marks the guide as shown. If UserStore already has a user it gets the
 * BillingAgent at once; if not, it registers RefreshReceiver for step broadcasts. tryVipFree buys
 * sub_1_month_trial directly when a user exists. Otherwise it shows a progress dialog, asks
 * VpnAgent to refresh user info, and lets the receiver retry once the refresh step arrives. The
 * receiver also moves to the main screen as soon as the user turns out to be VIP.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.net.STEP;
import co.allconnected.lib.utils.BroadcastUtils;
import co.allconnected.lib.utils.UserStore;

import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.activity.BaseActivity;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;
import com.zentetro.vpnsecurity.privacy.application.AppContext;
import com.zentetro.vpnsecurity.privacy.billing.BillingAgent;
import com.zentetro.vpnsecurity.privacy.utils.AppUtils;
import com.zentetro.vpnsecurity.privacy.utils.PrefUtils;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

public class VipGuideActivity extends BaseActivity implements DialogInterface.OnDismissListener {
    private BillingAgent billingAgent;
    private AlertDialog progressDialog;
    /**
     * Set when a trial tap had to wait for user info; RefreshReceiver reads it and resets it.
     */
    private boolean pendingTrial = false;
    private RefreshReceiver refreshReceiver;

    private void showProcessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back can cancel the dialog but a touch outside cannot. A canceled dialog is no longer
        // showing, so the receiver then skips the retry.
        builder.setCancelable(true);
        builder.setView(R.layout.layout_billing_process);
        progressDialog = builder.create();
        progressDialog.setCanceledOnTouchOutside(false);
        try {
            progressDialog.show();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    public void closePage(View view) {
        // Disabling the view stops a second tap from starting VpnMainActivity twice.
        view.setClickable(false);
        startActivity(new Intent(this, VpnMainActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, VpnMainActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppContext) getApplication()).setVipGuidePending(false);
        PrefUtils.setVipGuideShown(this);
        AppUtils.sendEvent(this, "vip_guide_show_a");

        setContentView(R.layout.activity_vip_guide_a);
        if (UserStore.user == null) {
            // User info not loaded yet: wait for the refresh broadcast
            refreshReceiver = new RefreshReceiver();
            registerReceiver(refreshReceiver, new IntentFilter(BroadcastUtils.getStepAction(this)));
        } else {
            billingAgent = BillingAgent.getInstance(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
        // billingAgent stays null if no user existed at creation and neither a tap nor a refresh
        // broadcast has happened since.
        if (billingAgent != null)
            billingAgent.setOnDismissListener(null);
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            startActivity(new Intent(this, VpnMainActivity.class));
            finish();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void tryVipFree(View view) {
        if (UserStore.user == null) {
            // Refresh user info first; the purchase is retried from the receiver
            pendingTrial = true;
            showProcessDialog();
            VpnAgent.getInstance(this).refreshUserInfo(true);
            return;
        }

        if (billingAgent == null)
            billingAgent = BillingAgent.getInstance(this);

        // This activity becomes the dismiss listener, so leaving the billing flow opens the main
        // screen.
        billingAgent.setOnDismissListener(this);
        AppUtils.sendEvent(this, "vip_guide_click_a");
        billingAgent.setEntrance("guide_a");
        billingAgent.purchase("sub_1_month_trial", "subs");

        // Once the purchase has started, this screen no longer listens for step broadcasts.
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            STEP step = (STEP) intent.getSerializableExtra("step");
            if (step == STEP.STEP_REFRESH_USER_INFO) {
                if (billingAgent == null)
                    billingAgent = BillingAgent.getInstance(VipGuideActivity.this);
                // The retry happens only while the progress dialog is still up, meaning the user
                // did not cancel it, and only for a non-VIP user. Example: a tap arrives with no
                // user, then the refresh broadcast arrives with a non-VIP user. The dialog closes
                // and tryVipFree(null) starts the purchase; null is accepted because that method
                // never reads its view.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                        if (pendingTrial && !UserStore.isVip()) {
                            tryVipFree(null);
                        }
                        pendingTrial = false;
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
                if (UserStore.isVip()) {
                    startActivity(new Intent(VipGuideActivity.this, VpnMainActivity.class));
                    VipGuideActivity.this.finish();
                }
            }
        }
    }
}
