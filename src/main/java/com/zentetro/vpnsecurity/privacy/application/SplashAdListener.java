/*
 * Lets a screen hear from AppContext that the start-up server load finished.
 */
package com.zentetro.vpnsecurity.privacy.application;

public interface SplashAdListener {
    /**
     * Called once the app has finished loading at start.
     */
    void onAppReady();
}
