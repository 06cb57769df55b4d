package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker: not the real library. Keeps the hits it was sent in
 * {@link #hits}, Measurement Protocol fields ("&t" hit type, "&cd" screen name, "&ec" category, ...).
 */
public class Tracker {
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<>());
    private final String trackingId;
    private volatile String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    // Nothing is collected or sent anywhere here, so these three change nothing.
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void setUseSecure(boolean useSecure) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        hits.add(hit);
    }
}
