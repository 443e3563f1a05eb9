/* Stand-in for Crashlytics (served by no registry): a reported exception is written to the log. */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    /**
     * Nothing is recorded or sent as a non-fatal report, unlike the real Crashlytics.
     */
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "exception", throwable);
    }
}
