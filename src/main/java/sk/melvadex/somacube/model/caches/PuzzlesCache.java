/*
 * Looks up puzzles by server id, first in a lazily created static map keyed by that id and
 * otherwise by loading them through the shared puzzles DAO, in the device's current localization
 * and with unit cubes included.
 */
package sk.melvadex.somacube.model.caches;

import android.content.Context;

import java.util.HashMap;

import sk.melvadex.somacube.Consts;
import sk.melvadex.somacube.model.Puzzle;
import sk.melvadex.somacube.model.daos.DaoFactory;
import sk.melvadex.somacube.model.daos.PuzzlesDao;

public class PuzzlesCache {

    /*******************************************************
     * Static fields
     *******************************************************/

    private static HashMap<Long, Puzzle> PUZZLES_CACHE;

    /*******************************************************
     * Static methods
     *******************************************************/

    public static Puzzle getPuzzleWithServerId(Context appContext, long puzzleServerId) {

        // Check if cache is initialized
        if (PUZZLES_CACHE == null) {
            // Created on the first lookup rather than when the class loads, with room for 16
            // entries.
            PUZZLES_CACHE = new HashMap<Long, Puzzle>(16);
        }

        // If cached, return, otherwise load
        if (PUZZLES_CACHE.containsKey(puzzleServerId)) {
            // A key mapped to null would also return null here, since containsKey is true for it.
            return PUZZLES_CACHE.get(puzzleServerId);
        }
        else {
            // The loaded puzzle is returned directly; it is null when its asset is missing or
            // malformed.
            return loadPuzzle(appContext, puzzleServerId);
        }
    }

    private static Puzzle loadPuzzle(Context appContext, long puzzleServerId) {

        // Get puzzle from asset
        final PuzzlesDao puzzlesDao = DaoFactory.getPuzzlesDao(appContext);
        // Passing true makes the DAO also parse the unit cubes, so callers get a complete puzzle.
        return puzzlesDao.getPuzzle(
            puzzleServerId,
            Consts.Localizations.getCurrent(appContext),
            true
        );
    }

}
