/*
 * Shows the splash screen through its SplashFragment and starts that fragment once the application
 * has finished loading. If AppContext is still loading, the activity registers itself as the
 * listener. onAppReady then posts message 1000 to a handler, so showSplashAd runs on the looper
 * thread where the activity was built. If loading is already done, the fragment starts at once.
 * onDestroy clears the listener and any pending message. While the fragment is visible it handles
 * the back key; otherwise back opens the main screen.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;

import com.zentetro.vpnsecurity.privacy.application.AppContext;
import com.zentetro.vpnsecurity.privacy.application.SplashAdListener;
import com.zentetro.vpnsecurity.privacy.fragment.SplashFragment;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

public class SplashActivity extends BaseActivity implements SplashAdListener {
    private Context context;
    private SplashFragment splashFragment;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                showSplashAd();
            }
        }
    };

    private void showSplashAd() {
        // Without a SplashFragment in the layout, both the ready message and the direct start do
        // nothing.
        if (splashFragment != null) {
            splashFragment.start(context);
        }
    }


    @Override
    public void onAppReady() {
        handler.sendEmptyMessage(1000);
    }

    @Override
    public void onBackPressed() {
        // A visible fragment takes the back press, and the activity stays open.
        if (splashFragment != null && splashFragment.isVisible()) {
            splashFragment.handleBackPressed();
            return;
        }
        // The main screen is started before super.onBackPressed finishes this activity.
        startActivity(new Intent(context, VpnMainActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_splash);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.splashFragment);
        if (fragment instanceof SplashFragment) {
            splashFragment = (SplashFragment) fragment;
        }

        AppContext app = (AppContext) getApplication();
        if (app.isLoading()) {
            app.setSplashAdListener(this);
        } else {
            showSplashAd();
        }

        app.setLaunching(false);

        // A ready message already queued is removed and handled here at once, so the same message
        // cannot start the fragment a second time from the queue.
        if (handler.hasMessages(1000)) {
            handler.removeMessages(1000);
            showSplashAd();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((AppContext) getApplication()).setSplashAdListener(null);
        handler.removeMessages(1000);
    }

    public void goToMain() {
        Intent intent = new Intent(context, VpnMainActivity.class);
        startActivity(intent);
        // Finishing the splash keeps it out of the back stack behind the main screen.
        finish();
    }
}
