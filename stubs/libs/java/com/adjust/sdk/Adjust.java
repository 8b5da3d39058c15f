/*
 * Stand-in for the Adjust SDK (attribution and event tracking), which this build does not ship: it
 * sends nothing anywhere and writes what it is asked to do to the log under the tag "Adjust".
 * Only the members the SDK calls.
 */
package com.adjust.sdk;

import android.util.Log;

public final class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;

    private Adjust() {
    }

    /**
     * Any token and environment are accepted here, unlike Adjust, which does not start with an
     * invalid config.
     */
    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "started in " + config.environment + " for app token " + config.appToken);
    }

    public static void onResume() {
        Log.i(TAG, "resumed");
    }

    public static void onPause() {
        Log.i(TAG, "paused");
    }

    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.w(TAG, "event " + event.eventToken + " dropped: Adjust is not started");
            return;
        }
        Log.i(TAG, "event " + event.eventToken + " tracked in " + config.environment);
    }
}
