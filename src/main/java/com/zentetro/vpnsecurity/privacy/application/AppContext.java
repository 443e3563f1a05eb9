/*
 * Starts the server load once per process and tracks it. onCreate sets loading, registers a
 * receiver for the VpnAgent's step broadcasts and asks for the servers; the STEP_FINISH broadcast
 * clears loading and tells the splash listener. Whether the VIP guide is still due is decided
 * once, from preferences.
 */
package com.zentetro.vpnsecurity.privacy.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.net.STEP;
import co.allconnected.lib.util.ActionUtils;
import co.allconnected.lib.utils.UserStore;

import com.zentetro.vpnsecurity.privacy.utils.PrefUtils;

/**
 * Loads the user info and the server list at start; the app is loading until that load ends.
 */
public class AppContext extends Application {
    private boolean loading;
    private boolean launching = true;
    private boolean vipGuidePending;
    private SplashAdListener splashAdListener;

    private final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            STEP step = (STEP) intent.getSerializableExtra("step");
            if (step == STEP.STEP_FINISH) {
                // Unregistered on the first finish, so later step broadcasts are never heard and
                // the listener is told at most once.
                unregisterReceiver(this);
                loading = false;
                // A listener set after the finish is never called, so a caller must also check
                // isLoading.
                if (splashAdListener != null) {
                    splashAdListener.onAppReady();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Read from preferences once at start; afterwards only setVipGuidePending changes it.
        vipGuidePending = !PrefUtils.isVipGuideShown(this);
        loading = true;
        registerReceiver(loadReceiver, new IntentFilter(ActionUtils.getStepAction(this)));
        VpnAgent.getInstance(this).loadServers(true);
    }

    public boolean isLoading() {
        return loading;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        splashAdListener = listener;
    }

    public void setLaunching(boolean launching) {
        this.launching = launching;
    }

    /**
     * The VIP guide is shown once, and never to a VIP user.
     */
    public boolean isVipGuidePending() {
        // VIP is checked on each call, so a user who becomes VIP stops getting the guide at once.
        return vipGuidePending && !UserStore.isVip();
    }

    public void setVipGuidePending(boolean pending) {
        vipGuidePending = pending;
    }
}
