/*
 * Drives MainActivity under Robolectric through cloud saving and analytics. It checks the results
 * in the solved-times database, in the snapshot bytes kept per name in SnapshotsClient.SAVED, in
 * the submitted leaderboard scores and in the recorded analytics hits. The helpers share state:
 * keys() must run before saved() or before a GameSave is built, because it loads the key and IV
 * the activity stored in the default preferences. until() idles Host repeatedly until a condition
 * holds or its 50 rounds run out. closed() asks the coordinator, so each sign-in step ends with
 * the save name free.
 */
package sk.melvadex.somacube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Pair;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.SecretKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import sk.melvadex.android.analytics.Analytics;
import sk.melvadex.playgames.SnapshotCoordinator;
import sk.melvadex.somacube.model.daos.DaoFactory;
import sk.melvadex.somacube.model.dtos.GameSave;
import sk.melvadex.somacube.model.dtos.PuzzleSolvedTime;
import sk.melvadex.utils.Crypto;

/** Cloud save and analytics, from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveTest {
    /**
     * Read from MainActivity by reflection, so the tests use the activity's own snapshot name.
     */
    private static final String NAME = ReflectionHelpers.getStaticField(MainActivity.class, "GAME_SUMMARY_FILENAME");
    private MainActivity a;
    private SecretKey key;
    private byte[] iv;

    @Before
    public void setUp() {
        Host.reset();
    }

    /** Sign-in uploads the summary and the times, merges another device's save; later saves get through. */
    @Test
    public void signInUploadsScoresMergesCloudSaveAndSavesAgain() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        // Two local solves with an empty account: puzzle 1 in 5000 and puzzle 3 in 8000.
        time(c.get(), 1, 5000);
        time(c.get(), 3, 8000);
        a = c.recreate().get(); // the next start puts the stored times into the summary
        SharedPreferences p = keys();
        // another device saved a worse time for puzzle 1 and a time for puzzle 2
        GameSave other = new GameSave(key, iv);
        other.setBestPuzzleTime("1", 9000);
        other.setBestPuzzleTime("2", 7000);
        other.addPuzzlePlayTimeForDevice("other-device", 7000);
        // Stored before sign-in, so the first open reads this save.
        SnapshotsClient.SAVED.put(NAME, other.toBytes());

        // Done once puzzle 2 has come down into the database and puzzle 3 has gone up into the
        // snapshot.
        signIn(() -> db(2) == 7000 && saved("3") == 8000);
        Map<String, List<Long>> scores = new HashMap<>();
        scores.put("soma_puzzle_001", Arrays.asList(5000L));
        scores.put("soma_puzzle_003", Arrays.asList(8000L));
        // Only the local times are submitted; puzzle 2 came from the cloud and gets no score.
        assertEquals(scores, LeaderboardsClient.SCORES);
        // The merge keeps the lower time for each puzzle: puzzle 1 stays at 5000 rather than the
        // cloud's 9000.
        assertEquals(Arrays.asList(5000L, 7000L, 8000L), Arrays.asList(db(1), db(2), db(3)));
        assertEquals(Arrays.asList(5000L, 7000L, 8000L), Arrays.asList(saved("1"), saved("2"), saved("3")));
        // The uploaded save still carries the other device's play time.
        assertEquals(7000, new GameSave(key, iv, SnapshotsClient.SAVED.get(NAME)).getTotalPuzzlePlayTimeForDevice("other-device"));
        assertEquals(7000, new GameSave(key, iv, p, NAME).getPuzzleBestTime("2")); // the local summary
        assertNull(ShadowDialog.getLatestDialog());
        // No sync is left pending after a successful upload.
        assertFalse(p.contains("cloud_save_needs_sync"));

        // a later solve saves again: the snapshot was closed
        a.onPuzzleSolved("Cube", 1, 4000);
        // 4000 beats 5000, so the save is rewritten; the wait also needs the name to be freed.
        until(() -> saved("1") == 4000 && closed());
        assertEquals(4000, saved("1"));
        assertTrue(closed());

        // a second sign-in only loads: no scores, the cloud save is read and not written
        LeaderboardsClient.SCORES.clear();
        GameSave later = new GameSave(key, iv);
        later.setBestPuzzleTime("4", 6000);
        byte[] bytes = later.toBytes();
        SnapshotsClient.SAVED.put(NAME, bytes);
        signIn(() -> db(4) == 6000);
        assertEquals(6000, db(4));
        assertTrue(LeaderboardsClient.SCORES.isEmpty());
        // The bytes are equal byte for byte: the second sign-in wrote nothing back.
        assertArrayEquals(bytes, SnapshotsClient.SAVED.get(NAME));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Two devices' saves in conflict are merged on sign-in; an open that fails offline is shown, and nothing crashes. */
    @Test
    public void conflictIsMergedAndAFailedOpenIsShown() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        keys();
        SnapshotsClient other = Games.getSnapshotsClient(a, null);
        // Both are opened directly on the client, bypassing the coordinator, so both hold the same
        // name at once.
        Snapshot first = other.open(NAME, true).getResult().getData();
        Snapshot second = other.open(NAME, true).getResult().getData();
        GameSave save = new GameSave(key, iv);
        save.setBestPuzzleTime("1", 9000);
        first.getSnapshotContents().writeBytes(save.toBytes());
        other.commitAndClose(first, new SnapshotMetadataChange.Builder().build());
        save = new GameSave(key, iv);
        save.setBestPuzzleTime("2", 7000);
        second.getSnapshotContents().writeBytes(save.toBytes());
        other.commitAndClose(second, new SnapshotMetadataChange.Builder().build()); // overtaken by the first

        // Each device's puzzle comes through, so the merge took both sides of the conflict.
        signIn(() -> db(1) == 9000 && db(2) == 7000);
        assertEquals(Arrays.asList(9000L, 7000L), Arrays.asList(db(1), db(2)));
        assertEquals(Arrays.asList(9000L, 7000L), Arrays.asList(saved("1"), saved("2")));
        // No conflict is left unresolved.
        assertTrue(SnapshotsClient.CONFLICTS.isEmpty());
        assertNull(ShadowDialog.getLatestDialog());

        // With no active network, the next save's open fails.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.onPuzzleSolved("Cube", 1, 4000);
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The failed save left the cloud time at 9000.
        assertEquals(9000, saved("1"));
        // A failed open still frees the name.
        assertTrue(closed());
        Tracker ga = ReflectionHelpers.getStaticField(Analytics.class, "GaTracker");
        // The failure is shown to the player but is not reported as an exception hit.
        assertFalse(ga.hits.toString().contains("exception"));
    }

    /** Screens, events, a timing and an uncaught exception reach the analytics stand-ins. */
    @Test
    public void screensEventsTimingsAndCrashesGoToAnalytics() {
        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // The analytics instance belongs to the application and can hold events from earlier
        // tests.
        fa.events.clear();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        assertEquals("Main Menu", fa.currentScreen);
        a.findViewById(R.id.btn_mute).performClick();
        a.findViewById(R.id.button_play).performClick();
        Host.idle();
        assertEquals("Puzzle Picker", fa.currentScreen);
        a.onPuzzleSolved("Cube", 2, 42000); // as GameFragment calls it

        Thread.UncaughtExceptionHandler reporter = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is the reporter; its previous handler is swapped for one that
        // records what is handed on.
        Object previous = ReflectionHelpers.getField(reporter, "previous");
        List<Throwable> handed = new ArrayList<>();
        ReflectionHelpers.setField(reporter, "previous", (Thread.UncaughtExceptionHandler) (t, e) -> handed.add(e));
        RuntimeException boom = new RuntimeException("boom");
        try {
            reporter.uncaughtException(new Thread("worker"), boom);
        } finally {
            // Restored in finally, so later tests get the original chain even if the call throws.
            ReflectionHelpers.setField(reporter, "previous", previous);
        }
        assertEquals(Arrays.asList(boom), handed); // and handed on

        Tracker ga = ReflectionHelpers.getStaticField(Analytics.class, "GaTracker");
        List<String> hits = new ArrayList<>();
        for (Map<String, String> h : ga.hits) {
            List<String> fields = new ArrayList<>();
            // The fields are joined by slashes in this order where present: hit type, screen,
            // event category, action, label and value, timing category, variable and time, and
            // exception description.
            for (String k : "&t &cd &ec &ea &el &ev &utc &utv &utt &exd".split(" ")) {
                if (h.containsKey(k)) {
                    fields.add(h.get(k));
                }
            }
            hits.add(String.join("/", fields));
        }
        // The AppStart event has no screen part, since it comes before the first screen view.
        assertEquals(Arrays.asList("event/UX/AppStart", "screenview/Main Menu", "event/Main Menu/UX/Click/Mute",
                "event/Main Menu/Prefs/Mute/Mute/0", "event/Main Menu/UX/Click/Play", "screenview/Puzzle Picker",
                "timing/Puzzle Picker/SolvedTime/2/42000", "event/Puzzle Picker/Puzzle/Solved/2",
                "exception/Puzzle Picker/java.lang.RuntimeException: boom (@worker)"), hits);
        List<String> events = new ArrayList<>();
        for (Pair<String, Bundle> e : fa.events) {
            // Each Firebase event is shown as its name, its label and its value; missing ones
            // print as null.
            events.add(e.first + " " + e.second.getString("label") + " " + e.second.get("value"));
        }
        assertEquals(Arrays.asList("UX_AppStart null null", "UX_Click Mute null", "Prefs_Mute Mute 0",
                "UX_Click Play null", "Puzzle_Solved 2 null"), events);
    }

    private SharedPreferences keys() {
        // Idling first lets pending start-up work finish before the key and IV are read.
        Host.idle();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
        key = Crypto.deserializeKey(p.getString("cloud_save_secretkey", null));
        iv = Base64.decode(p.getString("encryption_initialization_vector", null), Base64.URL_SAFE | Base64.NO_WRAP);
        return p;
    }

    private void signIn(BooleanSupplier done) {
        // Feeds the sign-in result straight to the activity, as if the sign-in screen had returned
        // an account.
        a.onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra("account", "player@example.com"));
        until(() -> done.getAsBoolean() && closed());
        // Fails here if the 50 idle rounds ran out first.
        assertTrue(closed());
    }

    private static void until(BooleanSupplier done) {
        // Gives up after 50 rounds without failing; the callers' assertions catch a timeout.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Host.idle();
        }
    }

    private static boolean closed() {
        return SnapshotCoordinator.getInstance().waitForClosed(NAME).isSuccessful();
    }

    private static void time(MainActivity activity, long puzzle, long time) {
        PuzzleSolvedTime t = new PuzzleSolvedTime();
        t.puzzleServerId = puzzle;
        t.time = time;
        t.account = "";
        // Saved straight through the DAO, without going through the activity.
        DaoFactory.getSolvedTimesDao(activity).saveSolvedTime(t);
    }

    private long db(long puzzle) {
        PuzzleSolvedTime t = DaoFactory.getSolvedTimesDao(a).getBestSolvedTimeForPuzzle(puzzle);
        // -1 marks that no time is stored for that puzzle.
        return t == null ? -1 : t.time;
    }

    private long saved(String puzzle) {
        // Decrypts whatever the client now holds under the save name, using the key and IV from
        // keys().
        return new GameSave(key, iv, SnapshotsClient.SAVED.get(NAME)).getPuzzleBestTime(puzzle);
    }
}
