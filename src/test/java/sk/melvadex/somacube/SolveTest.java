/*
 * Solves puzzles end to end in MainActivity: setup opens the picker, and solve() opens a puzzle by
 * its cell tag, places all seven pieces on the cells read from the puzzle's JSON asset on the GL
 * thread, backdates the renderer's start time and releases the last piece. The solved dialog,
 * found by its fragment tag, is then checked for name, time and best, and ok() closes it back to
 * the picker. Sign-in results are read from the Games clients' static collections UNLOCKED,
 * SCORES, SAVED and STEPS. cloudBest decrypts the saved snapshot with the activity's key and IV.
 */
package sk.melvadex.somacube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import sk.melvadex.somacube.GL.SomaRenderer;
import sk.melvadex.somacube.fragments.PuzzlePickerFragment;
import sk.melvadex.somacube.model.PolyCube;
import sk.melvadex.somacube.model.UnitCube;
import sk.melvadex.somacube.model.daos.DaoFactory;
import sk.melvadex.somacube.model.dtos.GameSave;
import sk.melvadex.utils.TimeUtils;

import toxi.geom.Quaternion;

/** Solve, the solved dialog signed out and in, and share. */
@RunWith(RobolectricTestRunner.class)
public class SolveTest {
    MainActivity a;
    /**
     * The renderer of the latest solve(), read by reflection from the GL view.
     */
    SomaRenderer r;

    @Before
    public void start() {
        Host.reset();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        // Pressing Play here means every test begins on the picker, where solve() finds cells by
        // their tag.
        a.findViewById(R.id.button_play).performClick();
        Host.idle();
    }

    @Test
    public void solveKeepsBestTimeAndShowsDialog() throws Exception {
        // The renderer measures the clock from the backdated start to the release, so the time is
        // ms plus however long the test takes. Later checks therefore use the returned value, not
        // 5000.
        long t1 = solve(1, false, 5000);
        assertEquals(fmt(t1), text(R.id.label_timer) + "s");
        // The played sounds are read from the SoundPool's Robolectric shadow.
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(Shadow.extract(ReflectionHelpers.getField(r, "m_SoundPool")),
                "playedSounds")).size()); // snap, then solved
        assertEquals(t1, best(1));
        assertEquals(t1, a.m_GameSave.getPuzzleBestTime("1"));
        ok(dialog("Cube", t1, t1));

        // Puzzle 2, with its cells turned about Z, still counts as solved.
        long t2 = solve(2, true, 4000);
        assertEquals(t2, best(2));
        ok(dialog("Steps", t2, t2));

        // A slower solve leaves the best at t1, both in the DAO and in m_GameSave. The dialog
        // shows the slower time next to the best of t1.
        long slower = solve(1, false, 8000);
        assertEquals(t1, best(1));
        assertEquals(t1, a.m_GameSave.getPuzzleBestTime("1"));
        ok(dialog("Cube", slower, t1));

        // Even though it is quicker, a solve under 3000 ms is not stored as the best, and the
        // dialog still shows t1 as the best.
        long quick = solve(1, false, 1000);
        assertTrue(quick < 3000);
        assertEquals(t1, best(1));
        ok(dialog("Cube", quick, t1));
    }

    @Test
    public void solvedDialogSignedOutThenIn() throws Exception {
        long t1 = solve(1, false, 5000);
        Dialog d = dialog("Cube", t1, t1);
        // While signed out, the world best reads as an en dash, and no achievement, score or
        // snapshot has been recorded.
        assertEquals("–", text(d, R.id.textview_puzzle_world_best_time));
        assertTrue(AchievementsClient.UNLOCKED.isEmpty() && LeaderboardsClient.SCORES.isEmpty() && SnapshotsClient.SAVED.isEmpty());
        ok(d);

        // A sign-in result for request 9001 starts a cloud save. The loop idles up to 50 times
        // until the snapshot holds puzzle 1's best.
        a.onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra("account", "player@example.com"));
        for (int i = 0; i < 50 && cloudBest("1") != t1; i++) {
            Host.idle();
        }
        assertEquals(t1, cloudBest("1"));
        // A world score of 3210 ms for puzzle 2 is submitted first, so the dialog later shows
        // 3.21s.
        Games.getLeaderboardsClient(a, null).submitScore("soma_puzzle_002", 3210);

        long t2 = solve(2, false, 12000);
        for (int i = 0; i < 50 && cloudBest("2") != t2; i++) {
            Host.idle();
        }
        assertEquals(t2, cloudBest("2"));
        d = dialog("Steps", t2, t2);
        assertEquals("3.21s", text(d, R.id.textview_puzzle_world_best_time));
        assertTrue(LeaderboardsClient.SCORES.get("soma_puzzle_002").contains(t2));
        // After this second solve, exactly these five achievement ids are unlocked.
        assertEquals(new HashSet<>(List.of("CgkIsdqat5QVEAIQJQ", "CgkIsdqat5QVEAIQKg", "CgkIsdqat5QVEAIQJg",
                "CgkIsdqat5QVEAIQJw", "CgkIsdqat5QVEAIQKA")), AchievementsClient.UNLOCKED);
        // The incremental achievement holds t2 / 8000 rounded. For example, a measured 12050 ms
        // gives round(1.506) = 2.
        assertEquals(Math.round(t2 / 8000.0), (long) AchievementsClient.STEPS.get("CgkIsdqat5QVEAIQLQ"));

        // The dialog's leaderboard button opens puzzle 2's leaderboard by its id.
        d.findViewById(R.id.button_leaderboard_puzzle).performClick();
        Host.idle();
        assertEquals("soma_puzzle_002", shadowOf(a).getNextStartedActivityForResult().intent
                .getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));

        // a silent sign-in fails later while the account is still known: a solve sends nothing
        a.onSignInFailed();
        a.onPuzzleSolved("Cube", 1, 4000);
        assertEquals(Math.round(t2 / 8000.0), (long) AchievementsClient.STEPS.get("CgkIsdqat5QVEAIQLQ"));
    }

    @Test
    public void shareSolvedTime() throws Exception {
        long t = solve(1, false, 4000);
        Dialog d = dialog("Cube", t, t);
        // The share subject embeds the time in the same form as the dialog.
        String subject = "I solved the Soma cube puzzle Cube in " + fmt(t) + "!";
        // With no app resolving ACTION_SEND, share starts a plain ACTION_SEND intent.
        d.findViewById(R.id.button_share).performClick();
        Intent plain = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, plain.getAction());
        assertEquals(subject, plain.getStringExtra(Intent.EXTRA_SUBJECT));

        // Registers three packages for text/plain ACTION_SEND. Share then starts a chooser whose
        // main intent targets com.google.android.gm. Its initial intents hold only
        // com.twitter.android, so com.example.notes is left out.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        for (String app : new String[] {"com.google.android.gm", "com.example.notes", "com.twitter.android"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            info.activityInfo.name = app + ".Send";
            shadowOf(a.getPackageManager()).addResolveInfoForIntent(send, info);
        }
        d.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail text is the subject, a blank line, then an https link.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(subject + "\n\nhttps://"));
        Parcelable[] more = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, more.length);
        assertEquals("com.twitter.android", ((Intent) more[0]).getPackage());
    }

    /**
     * Opens the puzzle from the picker, places the seven pieces on the cells of the shipped puzzle (turned 90
     * degrees about Z if asked) on the GL thread, with the clock started ms earlier, and releases the last one.
     * Returns the solve time the renderer measured.
     */
    long solve(long id, boolean turned, long ms) throws Exception {
        // The cell's tag is matched by equals against the boxed long id.
        a.getWindow().getDecorView().findViewWithTag(id).performClick();
        Host.idle();
        GLSurfaceView gl = a.findViewById(R.id.gl_view);
        r = ReflectionHelpers.getField(gl, "m_Renderer");
        // The asset name pads the id to three digits, for example puzzles/002.json. Each entry
        // gives a cell's x, y, z and the 1-based id of its piece.
        JSONArray cells = new JSONObject(new String(a.getAssets().open(String.format("puzzles/%03d.json", id))
                .readAllBytes())).getJSONArray("polycubes");
        List<Set<UnitCube>> pieces = new ArrayList<>();
        for (int k = 0; k < 7; k++) {
            pieces.add(new HashSet<>());
        }
        for (int i = 0; i < cells.length(); i++) {
            JSONObject c = cells.getJSONObject(i);
            int x = c.getInt("x"), y = c.getInt("y");
            // Turning maps (x, y, z) to (y, -x, z). For example, (1, 2, 0) becomes (2, -1, 0).
            pieces.get(c.getInt("id") - 1).add(turned ? new UnitCube(y, -x, c.getInt("z")) : new UnitCube(x, y, c.getInt("z")));
        }
        r.onTouchDown(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0));
        List<PolyCube> polycubes = ReflectionHelpers.getField(r, "m_Polycubes");
        // The pieces are moved on the GL thread, and the test waits for that job to finish.
        onGlThread(gl, () -> {
            for (int k = 0; k < 7; k++) {
                place(polycubes.get(k), pieces.get(k));
            }
        });
        // The release acts on the selected piece. Backdating the start by ms gives a solve time of
        // about ms.
        ReflectionHelpers.setField(r, "m_SelectedPolycube", polycubes.get(6));
        ReflectionHelpers.setField(r, "m_GameStartedAt", System.currentTimeMillis() - ms);
        r.onTouchUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 500, 500, 0));
        // An empty GL job waits for the work queued by the release. Then 700 ms of main-looper
        // time lets delayed posts run before the idle.
        onGlThread(gl, () -> { });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Host.idle();
        // A finish time above zero marks the puzzle as solved.
        assertTrue("not solved", (long) ReflectionHelpers.getField(r, "m_GameFinishedAt") > 0);
        return (long) ReflectionHelpers.getField(r, "m_GameFinishedAt") - (long) ReflectionHelpers.getField(r, "m_GameStartedAt");
    }

    /** Turns the piece to the orientation whose cells have the wanted shape, then moves it onto them. */
    static void place(PolyCube p, Set<UnitCube> want) {
        p.move(0, 0, -9); // lifts it clear of the table, so the cells are not pushed up
        // Tries each axis-aligned orientation and takes the first one whose cells, shifted to the
        // origin, match the wanted shape.
        for (Quaternion q : Consts.QUATERNIONS_AXIS_ALIGNED_ORIENTATIONS) {
            p.setRotationDelta(q);
            p.prepareForPolyCubesCollisionTest();
            // These are the piece's cells as they would lie after the snap, in the rotation just
            // set.
            Set<UnitCube> got = p.getAfterSnapGlobalUnitCubes();
            if (shape(got).equals(shape(want))) {
                UnitCube g = min(got), w = min(want);
                // move shifts cells opposite to its arguments, as v() in PieceRulesTest shows. So
                // passing got minus want brings the cells onto want.
                p.move(g.x - w.x, g.y - w.y, g.z - w.z);
                p.prepareForPolyCubesCollisionTest();
                return;
            }
        }
        throw new AssertionError("no orientation fits " + want);
    }

    /**
     * Returns the component-wise minimum corner. Starting from 99 on each axis means any nearer
     * cell lowers it, and an empty set returns (99, 99, 99).
     */
    static UnitCube min(Set<UnitCube> cells) {
        UnitCube m = new UnitCube(99, 99, 99);
        for (UnitCube c : cells) {
            m = new UnitCube(Math.min(m.x, c.x), Math.min(m.y, c.y), Math.min(m.z, c.z));
        }
        return m;
    }

    /**
     * Shifts the cells so their minimum corner is at the origin. For example, {(3,1,0), (4,1,0)}
     * becomes {(0,0,0), (1,0,0)}, so sets differing only by a shift compare equal.
     */
    static Set<UnitCube> shape(Set<UnitCube> cells) {
        UnitCube m = min(cells);
        Set<UnitCube> s = new HashSet<>();
        for (UnitCube c : cells) {
            s.add(new UnitCube(c.x - m.x, c.y - m.y, c.z - m.z));
        }
        return s;
    }

    /**
     * Queues the job on the GL thread and waits up to ten seconds. A Throwable thrown there is
     * caught so the latch still counts down, then rethrown here as an AssertionError on the test
     * thread.
     */
    static void onGlThread(GLSurfaceView gl, Runnable job) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // A one-slot array lets the lambda pass the throwable back.
        Throwable[] error = {null};
        gl.queueEvent(() -> {
            try {
                job.run();
            } catch (Throwable t) {
                error[0] = t;
            }
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
    }

    /** The solved dialog, checked to show the puzzle's name, this time and the player's best. */
    Dialog dialog(String name, long time, long best) {
        // The dialog is found through its DialogFragment's tag.
        Dialog d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dlg_puzzle_solved")).getDialog();
        assertTrue(d.isShowing());
        assertEquals(name, text(d, R.id.textview_puzzle_title));
        assertEquals(fmt(time), text(d, R.id.textview_puzzle_time));
        assertEquals(fmt(best), text(d, R.id.textview_puzzle_users_best_time));
        return d;
    }

    /**
     * Pressing the positive button must remove the dialog fragment and leave the picker in the
     * container.
     */
    void ok(Dialog d) {
        ((MaterialDialog) d).getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("dlg_puzzle_solved"));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PuzzlePickerFragment);
    }

    long best(long id) {
        // The best time stored locally for this puzzle.
        return DaoFactory.getSolvedTimesDao(a).getBestSolvedTimeForPuzzle(id).time;
    }

    long cloudBest(String id) {
        // Returns -1 before any snapshot is saved, which the polling loops take as not yet synced.
        byte[] bytes = SnapshotsClient.SAVED.get("sk.melvadex.somacubegms.snapshot.GAME_SUMMARY");
        return bytes == null ? -1 : new GameSave(a.m_SecretKey, a.m_EncryptionInitializationVector, bytes).getPuzzleBestTime(id);
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Adds s to TimeUtils' text. The timer label lacks the s, which is why the first test appends
     * it before comparing.
     */
    static String fmt(long ms) {
        return TimeUtils.convertTimeInMillisToHMS(ms) + "s";
    }
}
