/*
 * Stores two app-wide values in the default shared preferences: a random per-install identifier
 * created on first request, and the last saved app version. Every method is synchronized on the
 * instance, so callers sharing the single instance from DaoFactory do not interleave the
 * read-then-write in getAppId.
 */
package sk.melvadex.somacube.model.daos;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class AppMetaDataDao {

    /*******************************************************
     * Fields
     *******************************************************/

    private Context m_AppContext;

    /*******************************************************
     * Constructor(s)
     *******************************************************/

    public AppMetaDataDao(Context context) {
        // Keeps only the application context, so the DAO does not hold onto an activity passed in.
        m_AppContext = context.getApplicationContext();
    }

    /*******************************************************
     * Public methods
     *******************************************************/

    public synchronized String getAppId() {

        // Look for it in shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_AppContext);

        String appId = prefs.getString("sk.example.somacube.prefs.APP_ID", null);
        // On a fresh install a UUID is generated and written with commit, which saves
        // synchronously, so later calls return the same identifier.
        if (appId == null) {
            // If generating or saving throws, the exception is swallowed and whatever was assigned
            // is returned: the new UUID if only the save failed, null if generation failed.
            try {
                appId = UUID.randomUUID().toString();
                prefs.edit().putString("sk.example.somacube.prefs.APP_ID", appId).commit();
            }
            catch(Throwable t) { /* Ignore */ }
        }

        return appId;
    }

    public synchronized int getAppVersion() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_AppContext);
        // Returns -1 when no version has been saved yet.
        return prefs.getInt("sk.example.somacube.prefs.APP_VERSION", -1);
    }

    public synchronized void saveAppVersion(int version) {
        PreferenceManager
            .getDefaultSharedPreferences(m_AppContext)
            .edit()
            .putInt("sk.example.somacube.prefs.APP_VERSION", version)
            .commit();
    }

}
