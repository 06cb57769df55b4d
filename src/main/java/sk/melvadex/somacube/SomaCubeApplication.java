/*
 * Application subclass whose onCreate, run once per process before any activity starts, sets up
 * analytics and then fonts.
 */
package sk.melvadex.somacube;

import android.app.Application;

import sk.melvadex.android.analytics.Analytics;
import sk.melvadex.utils.FontUtils;

public class SomaCubeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Analytics.setGoogleAnalyticsTracker(this, "UA-XXXXXXXX-X", false);
        FontUtils.init(this);
    }

}
