// Local stand-in for the analytics library, whose implementation is not served here: the members the app calls, sending nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * One instance a process. It keeps the app's opt-out flag, which every tracker it creates honours.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    boolean appOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    /**
     * The configuration resource is only named here; the stand-in has nothing to read from it.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }
}
