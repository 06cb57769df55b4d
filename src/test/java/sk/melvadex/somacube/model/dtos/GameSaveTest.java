/*
 * Tests GameSave's merging, JSON loading and encrypted storage. A union keeps the larger play time
 * for each device and the smaller best time for each puzzle. Loading another version throws, while
 * broken or incomplete JSON leaves the save empty. A save written through one MainActivity is read
 * back by the next one, but not with a different AES key.
 */
package sk.melvadex.somacube.model.dtos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.crypto.SecretKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import sk.melvadex.somacube.Host;
import sk.melvadex.somacube.MainActivity;
import sk.melvadex.utils.Crypto;

@RunWith(RobolectricTestRunner.class)
public class GameSaveTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * Builds a save with a null key and vector, holding play times for devices d1 and d2 and best
     * times for puzzles 1 and 2.
     */
    private static GameSave save(long d1, long d2, long p1, long p2) {
        GameSave s = new GameSave(null, null);
        s.setTotalPuzzlePlayTimeForDevice("d1", d1);
        s.setTotalPuzzlePlayTimeForDevice("d2", d2);
        s.setBestPuzzleTime("1", p1);
        s.setBestPuzzleTime("2", p2);
        return s;
    }

    @Test
    public void unionKeepsTheLargerPlayTimePerDeviceAndTheBetterBestTime() {
        GameSave mine = save(100, 500, 5000, 8000);
        GameSave theirs = save(300, 200, 7000, 4000);
        theirs.setTotalPuzzlePlayTimeForDevice("d3", 50);
        theirs.setBestPuzzleTime("3", 2000); // under 3 s: never kept

        // Worked case: d1 takes 300 over 100, d2 keeps 500 over 200 and d3 adds 50, so the total
        // is 850; puzzle 1 keeps 5000 over 7000 and puzzle 2 takes 4000 over 8000.
        GameSave union = mine.unionWith(theirs);
        assertEquals(300, union.getTotalPuzzlePlayTimeForDevice("d1"));
        assertEquals(500, union.getTotalPuzzlePlayTimeForDevice("d2"));
        assertEquals(50, union.getTotalPuzzlePlayTimeForDevice("d3"));
        assertEquals(850, union.getTotalTime());
        assertEquals(5000, union.getPuzzleBestTime("1"));
        assertEquals(4000, union.getPuzzleBestTime("2"));
        assertFalse(union.getAllBestTimes().containsKey("3"));
        assertEquals(100, mine.getTotalPuzzlePlayTimeForDevice("d1")); // the union is a new save
    }

    @Test
    public void wrongVersionBrokenJsonAndEmptySaveStartEmpty() {
        GameSave s = save(100, 0, 5000, 0);
        String good = s.toString();
        // The version check throws, and the assertion after it shows the best times were already
        // cleared.
        assertThrows(RuntimeException.class, () -> s.loadFromJson(good.replace("\"1.0\"", "\"2.0\"")));
        assertTrue(s.getAllBestTimes().isEmpty());
        // Each bad text (a cut-off document, one with a renamed key, or a blank one) is loaded
        // over a good save and empties it without throwing.
        for (String bad : new String[]{good.substring(0, good.length() - 2), good.replace("devices_puzzles_best", "x"), " "}) {
            s.loadFromJson(good);
            assertEquals(100, s.getTotalPuzzlePlayTimeForDevice("d1"));
            s.loadFromJson(bad);
            assertEquals(0, s.getTotalPuzzlePlayTimeForDevice("d1"));
            assertTrue(s.getAllBestTimes().isEmpty());
        }
    }

    @Test
    public void theEncryptedSummarySurvivesARestartWithItsOwnKeyOnly() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String name = ReflectionHelpers.getStaticField(MainActivity.class, "GAME_SUMMARY_FILENAME");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        GameSave s = ReflectionHelpers.getField(activity, "m_GameSave");
        s.addPuzzlePlayTimeForDevice("d1", 4000);
        s.setBestPuzzleTime("3", 6500);
        s.save(prefs, name);
        // The stored text does not show the best time in plain digits.
        assertFalse(prefs.getString(name, "").contains("6500"));

        Host.reset();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameSave read = ReflectionHelpers.getField(again, "m_GameSave");
        assertEquals(4000, read.getTotalPuzzlePlayTimeForDevice("d1"));
        assertEquals(6500, read.getPuzzleBestTime("3"));

        byte[] iv = ReflectionHelpers.getField(again, "m_EncryptionInitializationVector");
        SecretKey other = Crypto.generateAes256Key();
        // The stored text and the vector with a freshly made key give an empty save, not an
        // exception.
        assertTrue(new GameSave(other, iv, prefs, name).getAllBestTimes().isEmpty());
    }
}
