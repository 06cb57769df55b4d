/*
 * Tests the app's first and later starts and the main menu's buttons under Robolectric. Each test
 * gets its activity from start(), which builds and sets up a fresh MainActivity and then idles the
 * main looper so background loading and sign-in work can post back. Because every start shares one
 * database and one set of default preferences, a second start() in the same test acts as a later
 * launch of the app. setUp clears static state first, and tearDown idles again so threads a test
 * began can finish. signIn, startedForResult and toastOnClick drive a button and check what it
 * started or showed.
 */
package sk.melvadex.somacube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.melvadex.somacube.model.daos.DaoFactory;
import sk.melvadex.somacube.model.daos.PuzzlesSolvedTimesDao;
import sk.melvadex.somacube.model.db.SomaCubeDatabase;
import sk.melvadex.somacube.model.dtos.PuzzleSolvedTime;

/** The start and the main menu's buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Before
    public void setUp() {
        // Without this the database, DAOs, puzzle cache and signed-in account from an earlier test
        // would carry over, and the row counts and sign-in checks below would depend on test
        // order.
        Host.reset();
    }

    @After
    public void tearDown() {
        // Threads started by the test may still post to the main looper after the last assertion,
        // so they are drained here before the next test's reset.
        Host.idle(); // cloud-save threads
    }

    private static SharedPreferences prefs() {
        // Read fresh on each call, so values the activity wrote during any start are seen.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static MainActivity start() {
        // Each call makes a new activity over the same stored data, so calling start() again
        // checks what a restart keeps.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        return a;
    }

    private static boolean shown(Activity a, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static long rows(Activity a, String table) {
        // Counts through the app's own database instance, so it sees rows written by the DAOs.
        return DatabaseUtils.queryNumEntries(SomaCubeDatabase.getDatabase(a), table);
    }

    /** Taps Login, answers the sign-in screen naming the account (null: cancelled). */
    private static void signIn(MainActivity a, String account) {
        a.findViewById(R.id.button_login).performClick();
        // The button stays disabled while the sign-in screen is open, so a second tap cannot start
        // another one.
        assertFalse(a.findViewById(R.id.button_login).isEnabled());
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The next started-for-result call must carry request code 9001, or onActivityResult would
        // not treat the answer as sign-in.
        assertEquals(9001, r.requestCode);
        Intent answer = new Intent();
        // A null account sends RESULT_CANCELED with no extra, which is how a cancelled sign-in
        // screen is modelled.
        if (account != null) {
            answer.putExtra("account", account);
        }
        // Delivers the answer to the activity's result handler; the idle after it lets the sign-in
        // result post its UI changes.
        shadowOf(a).receiveResult(r.intent, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        Host.idle();
    }

    private static String startedForResult(MainActivity a, int button) {
        a.findViewById(button).performClick();
        Host.idle();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // Gives "requestCode action", for example "5001
        // com.google.android.gms.games.VIEW_LEADERBOARDS", or null when the click started nothing
        // for a result.
        return r == null ? null : r.requestCode + " " + r.intent.getAction();
    }

    private static void toastOnClick(MainActivity a, int button, int message) {
        a.findViewById(button).performClick();
        Host.idle();
        // The toast must be the given message and no activity may have been started, since a toast
        // is shown in place of opening a screen.
        assertEquals(a.getString(message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void startStoresDefaultsLoadsPuzzlesOnceAndReloadsOnUpgradeFromBelow5() throws Exception {
        MainActivity a = start();
        SharedPreferences p = prefs();
        Resources r = a.getResources();
        // Each key is read with the opposite of its default as fallback, so the check fails if the
        // key was never stored; for example a default of true read back with fallback false.
        assertEquals(r.getBoolean(R.bool.default_prefs_free_camera),
                p.getBoolean("prefs_free_camera", !r.getBoolean(R.bool.default_prefs_free_camera)));
        assertEquals(r.getBoolean(R.bool.default_prefs_show_grid),
                p.getBoolean("prefs_show_grid", !r.getBoolean(R.bool.default_prefs_show_grid)));
        assertTrue(p.getBoolean("cloud_save_needs_sync", false));
        String iv = p.getString("encryption_initialization_vector", "");
        String key = p.getString("cloud_save_secretkey", "");
        // The stored IV must decode, with URL-safe Base64, to exactly 16 bytes.
        assertEquals(16, Base64.decode(iv, Base64.URL_SAFE).length);
        assertFalse(key.isEmpty());
        int json = 0;
        // Each .json file under the puzzles assets is expected to become one row in the puzzles
        // table.
        for (String f : a.getAssets().list("puzzles")) {
            json += f.endsWith(".json") ? 1 : 0;
        }
        assertTrue(json > 1);
        assertEquals(json, rows(a, "puzzles"));
        long names = rows(a, "puzzles_localization");
        // Every puzzle has at least one localized name, so this table holds at least as many rows
        // as puzzles.
        assertTrue(names >= json);
        assertTrue(shown(a, R.id.button_play));

        // a later start loads no puzzles again, keeps key and IV, and loads the stored best time into the game summary
        PuzzleSolvedTime st = new PuzzleSolvedTime();
        st.puzzleServerId = 2;
        st.time = 4000;
        st.account = "";
        // A negative result would mean the insert failed.
        assertTrue(DaoFactory.getSolvedTimesDao(a).saveSolvedTime(st) >= 0);
        a = start();
        assertEquals(json, rows(a, "puzzles"));
        assertEquals(names, rows(a, "puzzles_localization"));
        assertEquals(iv, p.getString("encryption_initialization_vector", ""));
        assertEquals(key, p.getString("cloud_save_secretkey", ""));
        // The best time is looked up by the puzzle's server id as a string, here "2".
        assertEquals(4000, a.m_GameSave.getPuzzleBestTime("2"));

        // an upgrade from 4 reloads the puzzles, one from 5 does not
        SQLiteDatabase db = SomaCubeDatabase.getDatabase(a);
        for (int from : new int[] {4, 5}) {
            // Server id 1 is deleted first so a reload shows up: with from = 4 the count returns
            // to json, with from = 5 it stays at json - 1.
            db.delete("puzzles", "server_id = ?", new String[] {"1"});
            DaoFactory.getAppMetaDataDao(a).saveAppVersion(from);
            a = start();
            assertEquals(from < 5 ? json : json - 1, rows(a, "puzzles"));
            assertEquals(names, rows(a, "puzzles_localization"));
            // Whether or not puzzles were reloaded, the stored app version is updated to 6.
            assertEquals(6, DaoFactory.getAppMetaDataDao(a).getAppVersion());
        }
    }

    @Test
    public void muteFlipsFlagAndIcon() {
        MainActivity a = start();
        ImageButton mute = a.findViewById(R.id.btn_mute);
        for (boolean muted : new boolean[] {true, false}) {
            mute.performClick();
            assertEquals(muted, prefs().getBoolean("KEY_SOUNDS_MUTED", !muted));
            assertEquals(muted ? R.drawable.ic_volume_mute_white_48dp : R.drawable.ic_volume_up_white_48dp,
                    shadowOf(mute.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void signInCancelledThenSignedInSilentlyAgainThenSignOutAsksAndDeletesTimes() {
        MainActivity a = start();
        assertTrue(shown(a, R.id.button_login)); // silent sign-in failed on the first start
        // A cancelled sign-in shows a dialog, re-enables Login, leaves no account and sets the
        // manual sign-out flag.
        signIn(a, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shown(a, R.id.button_login) && a.findViewById(R.id.button_login).isEnabled());
        assertNull(GoogleSignIn.getLastSignedInAccount(a));
        assertTrue(prefs().getBoolean("KEY_MANUALLY_SIGNED_OUT", false));

        // A successful sign-in removes both the manual sign-out flag and the cloud-sync flag.
        signIn(a, "ann");
        assertTrue(shown(a, R.id.button_logout) && !shown(a, R.id.button_login));
        assertTrue(a.findViewById(R.id.button_logout).isEnabled());
        assertFalse(prefs().contains("KEY_MANUALLY_SIGNED_OUT"));
        assertFalse(prefs().contains("cloud_save_needs_sync"));

        // the next start signs in silently: the services' screens open
        a = start();
        assertTrue(shown(a, R.id.button_logout));
        assertEquals("5001 com.google.android.gms.games.VIEW_LEADERBOARDS", startedForResult(a, R.id.button_leaderboards));

        PuzzlesSolvedTimesDao times = DaoFactory.getSolvedTimesDao(a);
        PuzzleSolvedTime st = new PuzzleSolvedTime();
        st.puzzleServerId = 3;
        st.time = 3000;
        st.account = "";
        // A time saved with an empty account, to see whether sign-out keeps or deletes it.
        assertTrue(times.saveSolvedTime(st) >= 0);

        a.findViewById(R.id.button_logout).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        Host.idle();
        assertNotNull(GoogleSignIn.getLastSignedInAccount(a));
        assertTrue(shown(a, R.id.button_logout) && !shown(a, R.id.button_login));
        assertEquals(1, times.getAllSolvedTimes().size());

        a.findViewById(R.id.button_logout).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(a));
        assertTrue(shown(a, R.id.button_login) && !shown(a, R.id.button_logout));
        assertEquals(0, times.getAllSolvedTimes().size());
        assertTrue(prefs().getBoolean("cloud_save_needs_sync", false));
        assertTrue(prefs().getBoolean("KEY_MANUALLY_SIGNED_OUT", false));
    }

    @Test
    public void leaderboardsAndAchievementsNeedSignIn() {
        MainActivity a = start();
        // Before sign-in both buttons only show a toast.
        toastOnClick(a, R.id.button_leaderboards, R.string.signin_not_signed_in);
        toastOnClick(a, R.id.button_achievements, R.string.achievements_not_signed_in);
        signIn(a, "bob");
        assertEquals("5001 com.google.android.gms.games.VIEW_LEADERBOARDS", startedForResult(a, R.id.button_leaderboards));
        assertEquals("5001 com.google.android.gms.games.VIEW_ACHIEVEMENTS", startedForResult(a, R.id.button_achievements));
    }

    @Test
    public void playGamesButtonLaunchesTheAppWhenInstalled() {
        MainActivity a = start();
        toastOnClick(a, R.id.button_google_games, R.string.message_google_play_games_not_installed);

        // With no launchable activity of this package a toast is shown; once one is added with a
        // MAIN/LAUNCHER filter, the package manager resolves it and the button starts that
        // activity.
        ComponentName games = new ComponentName("com.google.android.play.games", "com.google.android.play.games.Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(games);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(games, launcher);
        a.findViewById(R.id.button_google_games).performClick();
        // The started intent must name the registered component.
        assertEquals(games, shadowOf(a).getNextStartedActivity().getComponent());
    }
}
