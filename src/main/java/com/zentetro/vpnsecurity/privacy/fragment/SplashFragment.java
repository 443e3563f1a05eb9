/*
 * Splash that waits for start(): it then makes its view visible and posts a runnable that, after
 * SPLASH_MILLIS, asks the hosting SplashActivity to open the main screen. Back cancels the post
 * and does the same at once.
 */
package com.zentetro.vpnsecurity.privacy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zentetro.vpnsecurity.privacy.activity.SplashActivity;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

/**
 * The splash. Its view stays invisible until start(), then shows for SPLASH_MILLIS before the main
 * screen opens.
 */
public class SplashFragment extends Fragment {
    private static final long SPLASH_MILLIS = 1500L;

    private final Handler handler = new Handler();
    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            goToMain();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    public void start(Context context) {
        // Needs the view from onCreateView, so start must come after the view exists.
        getView().setVisibility(View.VISIBLE);
        handler.postDelayed(finishRunnable, SPLASH_MILLIS);
    }

    /**
     * Back ends the splash early.
     */
    public void handleBackPressed() {
        // Removed first so the pending runnable cannot open the main screen a second time.
        handler.removeCallbacks(finishRunnable);
        goToMain();
    }

    private void goToMain() {
        // Does nothing when the fragment is detached or hosted by another activity.
        if (getActivity() instanceof SplashActivity) {
            ((SplashActivity) getActivity()).goToMain();
        }
    }
}
