package com.google.android.gms.analytics;

import android.content.Context;

/** Stand-in for Google Analytics' GoogleAnalytics: not the real library; nothing leaves the process. */
public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** Hits are never dispatched here, dry run or not. */
    public void setDryRun(boolean dryRun) {
    }

    /** A new tracker each call, as in the library; it keeps the hits it is sent. */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
