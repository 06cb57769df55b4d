/*
 * Tests the solved-times DAO on the database set up by a started MainActivity: which times
 * saveSolvedTime keeps, how kept times are counted, and that a row changed outside the DAO is no
 * longer read.
 */
package sk.melvadex.somacube.model.daos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sk.melvadex.somacube.Host;
import sk.melvadex.somacube.MainActivity;
import sk.melvadex.somacube.model.db.SomaCubeDatabase;
import sk.melvadex.somacube.model.dtos.PuzzleSolvedTime;

@RunWith(RobolectricTestRunner.class)
public class PuzzlesSolvedTimesDaoTest {

    private MainActivity activity;
    private PuzzlesSolvedTimesDao dao;

    @Before
    public void setUp() {
        Host.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get(); // makes the HMAC key
        dao = DaoFactory.getSolvedTimesDao(activity);
    }

    /**
     * Returns saveSolvedTime's result, which these tests expect to be -1 for a time that was not
     * kept and positive for one that was.
     */
    private long save(long puzzle, long time) {
        PuzzleSolvedTime t = new PuzzleSolvedTime();
        t.puzzleServerId = puzzle;
        t.time = time;
        return dao.saveSolvedTime(t);
    }

    @Test
    public void onlyABetterTimeOfThreeSecondsOrMoreIsKeptAndCounted() {
        // 2999 ms is just under the 3000 ms floor, so it is refused; after 5000 is kept, an equal
        // 5000 and a worse 6000 are refused, and 3000 replaces it.
        assertEquals(-1, save(1, 2999));
        assertEquals(0, dao.getNumberOfSolvedPuzzles());
        assertTrue(save(1, 5000) > 0);
        assertEquals(-1, save(1, 5000));
        assertEquals(-1, save(1, 6000));
        assertTrue(save(1, 3000) > 0);
        assertEquals(3000, dao.getBestSolvedTimeForPuzzle(1).time);
        assertEquals(1, dao.getNumberOfSolvedPuzzles());
        save(2, 4000);
        save(7, 70000);
        // Puzzle 1 still counts once after two kept times, so puzzles 1, 2 and 7 give 3, and
        // getAllSolvedTimes also lists one entry for each.
        assertEquals(3, dao.getNumberOfSolvedPuzzles());
        assertEquals(3, dao.getAllSolvedTimes().size());
    }

    @Test
    public void aRowWhoseHmacNoLongerMatchesIsNotReadBack() {
        save(1, 9000);
        save(2, 8000);
        // Sets the time straight in the table and leaves the rest of the row as it was, so the row
        // no longer matches its HMAC.
        SomaCubeDatabase.getDatabase(activity).execSQL(
                "UPDATE puzzles_solve_times SET time = ? WHERE puzzle_server_id = ?", new Object[]{3500, 1});
        assertNull(dao.getBestSolvedTimeForPuzzle(1));
        assertEquals(1, dao.getAllSolvedTimes().size());
        assertEquals(2, dao.getAllSolvedTimes().get(0).puzzleServerId);
        assertTrue(save(1, 20000) > 0); // the forged row does not block a real time
        assertEquals(20000, dao.getBestSolvedTimeForPuzzle(1).time);
    }
}
