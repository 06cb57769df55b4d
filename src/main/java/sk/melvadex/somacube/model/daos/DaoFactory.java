/*
 * Hands out one lazily created, process-wide instance of each DAO. Each getter is synchronized on
 * the class, so concurrent first calls construct only one instance. The context passed on the
 * first call is the one used for construction; contexts passed later are ignored.
 */
package sk.melvadex.somacube.model.daos;

import android.content.Context;

public class DaoFactory {

    /*******************************************************
     * Static members
     *******************************************************/

    private static PuzzlesSolvedTimesDao s_PuzzleSolvedTimesDao;
    private static AppMetaDataDao s_AppMetaDataDao;
    private static PuzzlesDao s_PuzzlesDao;

    /*******************************************************
     * Static methods
     *******************************************************/

    public static synchronized PuzzlesSolvedTimesDao getSolvedTimesDao(Context context) {
        if (s_PuzzleSolvedTimesDao == null) {
            s_PuzzleSolvedTimesDao = new PuzzlesSolvedTimesDao(context);
        }
        return s_PuzzleSolvedTimesDao;
    }

    public static synchronized AppMetaDataDao getAppMetaDataDao(Context context) {
        if (s_AppMetaDataDao == null) {
            s_AppMetaDataDao = new AppMetaDataDao(context);
        }
        return s_AppMetaDataDao;
    }

    public static synchronized PuzzlesDao getPuzzlesDao(Context context) {
        if (s_PuzzlesDao == null) {
            s_PuzzlesDao = new PuzzlesDao(context);
        }
        return s_PuzzlesDao;
    }
}
