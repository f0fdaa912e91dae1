// Local stand-in for the analytics library's tracker: hits go to the log only, and none while the app has opted out.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    private final GoogleAnalytics analytics;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    /**
     * Empty here, unlike the library, which reports uncaught exceptions.
     */
    public void enableExceptionReporting(boolean enable) {
    }

    public void send(Map<String, String> params) {
        if (!analytics.appOptOut) {
            Log.i(TAG, "hit " + params);
        }
    }
}
