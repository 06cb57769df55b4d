/*
 * Routes screen views, events and timings to two optional analytics back ends held in static
 * fields: a Google Analytics tracker and a Firebase Analytics instance. Each setter must run
 * before the tracking calls, because every tracking method checks its back end for null and
 * silently skips it until it is set. Timings go only to Google Analytics.
 */
package sk.melvadex.android.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {
    private static Tracker GaTracker = null;
    private static FirebaseAnalytics FirebaseTracker = null;

    /**
     * Initialize Google Analytics tracker of specified tracking ID with optional ability of
     * advertising ID collection.
     */
    public static void setGoogleAnalyticsTracker(Context context, String trackingId, boolean trackAds) {
        GoogleAnalytics.getInstance(context).setDryRun(false);
        GaTracker = GoogleAnalytics.getInstance(context).newTracker(trackingId);
        GaTracker.enableAdvertisingIdCollection(trackAds);
        // Automatic activity tracking is off, so screen views reach Google Analytics only through
        // trackScreenView.
        GaTracker.enableAutoActivityTracking(false);
        GaTracker.setUseSecure(true);
        // Wraps the current default uncaught-exception handler so crashes are reported through
        // this tracker and then passed on to the handler that was in place; each further call
        // wraps the handler again.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(GaTracker, Thread.getDefaultUncaughtExceptionHandler(), context));
    }

    public static void setFirebaseAnalyticsTracker(Context context) {
        FirebaseTracker = FirebaseAnalytics.getInstance(context);
        FirebaseTracker.setAnalyticsCollectionEnabled(true);
    }

    /**
     * Sends page view. Activity needs to be specified to gather more information for Firebase.
     * Firebase should be initialized with setFirebaseAnalyticsTracker() for this.
     */
    public static void trackScreenView(Activity activity, String screenName) {
        if (GaTracker != null) {
            // The name is stored on the tracker before the null check, but a screen-view hit is
            // sent only for a non-null name.
            GaTracker.setScreenName(screenName);
            if (screenName != null) {
                GaTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
        if (FirebaseTracker != null && activity != null) {
            FirebaseTracker.setCurrentScreen(activity, screenName, null);
        }
    }

    /**
     * Sends event with required category and action and optionally label and value.
     */
    public static void trackEvent(String category, String action, String label, Long value) {
        if (GaTracker != null) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
            if (label != null) {
                eventBuilder.setLabel(label);
            }
            if (value != null) {
                eventBuilder.setValue(value);
            }
            GaTracker.send(eventBuilder.build());
        }
        if (FirebaseTracker != null) {
            Bundle bundle = new Bundle();
            if (label != null) {
                bundle.putString("label", label);
            }
            if (value != null) {
                bundle.putLong("value", value);
            }
            // Firebase receives one event name joined from both parts, so category "menu" and
            // action "open" give "menu_open"; label and value are sent as bundle parameters only
            // when non-null.
            FirebaseTracker.logEvent(category + "_" + action, bundle);
        }
    }

    public static void trackTimedEvent(String timeEvent, String timeExtra, long timeMilis) {
        if (GaTracker != null) {
            // timeEvent becomes the timing category and timeExtra the timing variable, with the
            // duration in milliseconds as the value.
            GaTracker.send(new HitBuilders.TimingBuilder().setCategory(timeEvent).setValue(timeMilis).setVariable(timeExtra).build());
        }
    }
}
