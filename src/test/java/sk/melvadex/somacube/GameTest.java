package sk.melvadex.somacube;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sk.melvadex.somacube.GL.SomaGlSurfaceView;
import sk.melvadex.somacube.GL.SomaRenderer;
import sk.melvadex.somacube.fragments.GameFragment;
import sk.melvadex.somacube.fragments.PuzzlePickerFragment;
import sk.melvadex.somacube.model.PolyCube;
import sk.melvadex.somacube.model.UnitCube;
import sk.melvadex.somacube.model.daos.DaoFactory;
import sk.melvadex.somacube.model.dtos.PuzzleSolvedTime;

/** Play, pause, help and the solution ghost on the game screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp", shadows = {GameTest.Gl.class, GameTest.Gles.class})
public class GameTest {

    /** Records GLSurfaceView's paused state (the host's GL view does nothing on pause and resume). */
    @Implements(GLSurfaceView.class)
    public static class Gl extends ShadowGLSurfaceView {
        static boolean paused;

        @Implementation
        protected void onPause() {
            paused = true;
        }

        @Implementation
        protected void onResume() {
            paused = false;
        }
    }

    /** GL keeps the viewport glViewport set, so that the renderer's ray picking runs. */
    @Implements(GLES20.class)
    public static class Gles extends ShadowGLES20 {
        static final int[] VIEWPORT = new int[4];

        @Implementation
        protected static void glViewport(int x, int y, int w, int h) {
            VIEWPORT[0] = x;
            VIEWPORT[1] = y;
            VIEWPORT[2] = w;
            VIEWPORT[3] = h;
        }

        @Implementation
        protected static void glGetIntegerv(int name, int[] out, int offset) {
            System.arraycopy(VIEWPORT, 0, out, offset, 4);
        }
    }

    ActivityController<MainActivity> app;
    MainActivity activity;
    SomaGlSurfaceView gl;
    SomaRenderer r;
    int w, h;
    long time;

    @Before
    public void setUp() {
        Host.reset();
        Gl.paused = false;
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        Host.idle();
    }

    /** Play, then a tap on the puzzle's cell in the picker; the GL surface gets made and sized. */
    private void open(long serverId) throws Exception {
        if (!(shown() instanceof PuzzlePickerFragment)) {
            activity.findViewById(R.id.button_play).performClick();
            Host.idle();
        }
        activity.getWindow().getDecorView().findViewWithTag(serverId).performClick();
        Host.idle();
        gl = activity.findViewById(R.id.gl_view);
        r = get(gl, "m_Renderer");
        w = gl.getWidth();
        h = gl.getHeight();
        onGl(() -> {
            r.onSurfaceCreated(null, null);
            r.onSurfaceChanged(null, w, h);
        });
        sync();
    }

    private static <T> T get(Object o, String field) {
        return ReflectionHelpers.getField(o, field);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void onGl(Runnable job) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        gl.queueEvent(() -> {
            job.run();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** Waits for the GL thread; leaves the main camera in the renderer's view matrix. */
    private void sync() throws Exception {
        onGl(() -> r.getPolycubeFromScreenCoord(0, 0, null));
        Host.idle();
    }

    /** Where a world point is on the screen. */
    private float[] screen(float x, float y, float z) {
        float[] o = new float[3];
        GLU.gluProject(x, y, z, get(r, "m_ViewMatrix"), 0, get(r, "m_ProjectionMatrix"), 0,
                new int[] {0, 0, w, h}, 0, o, 0);
        return new float[] {o[0], h - o[1]};
    }

    /** A point of the piece's first cube on the screen. */
    private float[] at(PolyCube p) {
        int[] pos = get(p, "m_Position");
        return screen(-pos[0] - .25f, -pos[1] - .25f, -pos[2] - .25f);
    }

    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += action == MotionEvent.ACTION_DOWN ? 1000 : 20;
        gl.onTouchEvent(MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void tap(float... p) throws Exception {
        touch(MotionEvent.ACTION_DOWN, p);
        touch(MotionEvent.ACTION_UP, p);
        sync();
    }

    /** Presses at p and drags past the touch slop, then through the given screen points. */
    private void drag(float[] p, float[]... points) throws Exception {
        touch(MotionEvent.ACTION_DOWN, p);
        touch(MotionEvent.ACTION_MOVE, p[0] + 40, p[1]);
        sync();
        for (float[] q : points) {
            touch(MotionEvent.ACTION_MOVE, q);
        }
        sync();
    }

    /** Drags the piece by whole cells in the world, from where the finger caught it. */
    private void grab(PolyCube p, float... d) throws Exception {
        drag(at(p));
        float[] hit = get(r, "m_ObjectsFirstTouchPoint");
        for (int i = 0; i < d.length; i += 2) {
            touch(MotionEvent.ACTION_MOVE, screen(hit[0] + d[i], hit[1] + d[i + 1], hit[2]));
        }
        sync();
        assertSame(p, sel());
    }

    /** Lets go: the snap runs on the GL thread, its animation on the main looper, its end at the next frame. */
    private void release() throws Exception {
        touch(MotionEvent.ACTION_UP, 1, 1);
        sync();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        frame();
    }

    /** A frame drawn on this thread (the host draws none). */
    private void frame() throws Exception {
        r.onDrawFrame(null);
        sync();
    }

    private PolyCube sel() {
        return get(r, "m_SelectedPolycube");
    }

    private PolyCube piece(int i) {
        return ((List<PolyCube>) get(r, "m_Polycubes")).get(i);
    }

    /** The cells where the piece lies (where it is drawn and picked). */
    private static String cells(PolyCube p) {
        TreeSet<String> s = new TreeSet<>();
        for (UnitCube c : (Iterable<UnitCube>) get(p, "m_GlobalCoordUnitCubes")) {
            s.add(c.x + "," + c.y + "," + c.z);
        }
        return s.toString();
    }

    private String timer() {
        return ((TextView) activity.findViewById(R.id.label_timer)).getText().toString();
    }

    private MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void press(DialogAction button) {
        dialog().getActionButton(button).performClick();
        Host.idle();
    }

    @Test
    public void play() throws Exception {
        open(1);
        PolyCube v = piece(0), l = piece(1), t = piece(2), a = piece(4), b = piece(5);
        View strip = activity.findViewById(R.id.drag_polycube_overlay);
        frame();
        assertEquals("0.00", timer());
        assertEquals(-1L, (long) get(r, "m_GameStartedAt"));
        // a tap selects a piece (green) and starts the clock; a tap on empty space drops the selection
        tap(at(v));
        assertSame(v, sel());
        assertTrue(get(v, "m_IsSelected"));
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertTrue((long) get(r, "m_GameStartedAt") > 0);
        tap(w / 2f, 20);
        assertNull(sel());
        assertFalse(get(v, "m_IsSelected"));
        assertEquals(View.INVISIBLE, strip.getVisibility());
        // a drag moves a piece and snaps it to the grid; over the table's edge it stops at the edge
        grab(v, -6, 0);
        release();
        assertEquals("[3,5,0, 3,5,1, 4,5,0]", cells(v));
        grab(a, -1, 0, -3, 0);
        release();
        assertEquals("[-11,5,0, -12,4,0, -12,4,1, -12,5,0]", cells(a));
        // dropped onto P, B is red and goes back
        grab(b, 0, -6);
        assertTrue(get(b, "m_IsIntersecting"));
        release();
        assertEquals("[-10,-1,0, -11,-1,0, -11,0,0, -11,0,1]", cells(b));
        // a drag in the left strip lifts the selected piece (a quarter of the height: 2 cells)
        tap(at(t));
        drag(new float[] {50, h / 2f}, new float[] {50, h / 4f});
        release();
        assertEquals("[10,-3,2, 8,-3,2, 9,-3,2, 9,-3,3]", cells(t));
        // a drag of 110 px across the preview turns the piece by 99 degrees about Z: it snaps to 90
        tap(at(l));
        drag(new float[] {w - 100, h - 100}, new float[] {w - 50, h - 100}, new float[] {w + 10, h - 100});
        release();
        assertEquals("[9,0,0, 9,0,1, 9,1,0, 9,2,0]", cells(l));
        // a drag on empty space turns the camera; a pinch zooms
        drag(new float[] {w / 2f, 20}, new float[] {w / 2f + 100, 20});
        release();
        assertEquals(180 + .33f * 60, get(r, "m_CameraRotationZ"), .01f);
        float x = w / 2f, y = h / 2f;
        touch(MotionEvent.ACTION_DOWN, x - 150, y);
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 150, y, x + 150, y);
        for (int i = 1; i <= 5; i++) {
            touch(MotionEvent.ACTION_MOVE, x - 150 - 20 * i, y, x + 150 + 20 * i, y);
        }
        assertTrue((float) get(r, "m_CameraDistance") < 20); // from 25: nearer
        touch(MotionEvent.ACTION_UP, x - 250, y);
        // the clock leaves out a pause: 10 s played, 4 s of it paused
        ReflectionHelpers.setField(r, "m_GameStartedAt", System.currentTimeMillis() - 10000);
        activity.onBackPressed();
        ReflectionHelpers.setField(r, "m_GamePausedAt", (long) get(r, "m_GamePausedAt") - 4000);
        press(DialogAction.POSITIVE);
        tap(w / 2f, 20);
        frame();
        float shown = Float.parseFloat(timer());
        assertTrue(timer(), shown >= 6 && shown < 9);
    }

    @Test
    public void pause() throws Exception {
        open(2);
        tap(at(piece(0)));
        drag(new float[] {w / 2f, 20}, new float[] {w / 2f + 100, 20});
        release();
        // back: the pause dialog; Resume goes on
        activity.onBackPressed();
        MaterialDialog pause = dialog();
        assertTrue(pause.isShowing());
        assertEquals("Paused", pause.getTitleView().getText().toString());
        assertTrue(Gl.paused);
        press(DialogAction.POSITIVE);
        assertFalse(pause.isShowing());
        assertFalse(Gl.paused);
        assertTrue(shown() instanceof GameFragment);
        // Restart: new pieces, the camera and the clock as at the start
        PolyCube v = piece(0);
        activity.onBackPressed();
        press(DialogAction.NEGATIVE);
        assertTrue(shown() instanceof GameFragment);
        assertFalse(Gl.paused);
        assertNotSame(v, piece(0));
        assertEquals(180f, get(r, "m_CameraRotationZ"), 0);
        assertEquals(-1L, (long) get(r, "m_GameStartedAt"));
        assertEquals("0.00", timer());
        // Exit: the picker
        activity.onBackPressed();
        press(DialogAction.NEUTRAL);
        assertTrue(shown() instanceof PuzzlePickerFragment);
        // back on the dialog leaves too; leaving the screen shows the dialog
        open(3);
        activity.onBackPressed();
        dialog().cancel();
        Host.idle();
        assertTrue(shown() instanceof PuzzlePickerFragment);
        open(1);
        app.pause();
        assertTrue(dialog().isShowing());
        assertTrue(Gl.paused);
        // back, the GL view makes a new context: the renderer's lines are made anew, not added
        app.resume();
        onGl(() -> r.onSurfaceCreated(null, null));
        assertEquals(3, ((List<?>) get(r, "m_HudPolycubeRotateControlsLines")).size());
        assertEquals(42, ((List<?>) get(r, "m_GridLines")).size());
    }

    @Test
    public void help() throws Exception {
        open(1);
        tap(at(piece(0)));
        for (boolean byOk : new boolean[] {true, false}) {
            activity.findViewById(R.id.btn_help).performClick();
            MaterialDialog help = dialog();
            assertEquals("Help", help.getTitleView().getText().toString());
            assertTrue(Gl.paused);
            assertTrue((long) get(r, "m_GamePausedAt") > 0);
            if (byOk) {
                press(DialogAction.POSITIVE);
            } else {
                help.cancel();
                Host.idle();
            }
            assertFalse(help.isShowing());
            assertFalse(Gl.paused);
        }
    }

    @Test
    public void showSolution() throws Exception {
        for (long[] solved : new long[][] {{1, 3000}, {2, 2999}}) {
            PuzzleSolvedTime st = new PuzzleSolvedTime();
            st.puzzleServerId = solved[0];
            st.time = solved[1];
            st.account = "";
            DaoFactory.getSolvedTimesDao(activity).saveSolvedTime(st);
        }
        // not solved before (under 3 s is no solve): a toast
        open(2);
        View button = activity.findViewById(R.id.btn_show_solution);
        button.performClick();
        assertEquals(activity.getString(R.string.txt_solve_puzzle_to_show_solution), ShadowToast.getTextOfLatestToast());
        assertFalse(button.isSelected());
        assertFalse(get(r, "m_ShowSolution"));
        activity.onBackPressed();
        press(DialogAction.NEUTRAL);
        // solved before: the button shows and hides the coloured ghost
        open(1);
        button = activity.findViewById(R.id.btn_show_solution);
        button.performClick();
        assertTrue(button.isSelected());
        assertTrue(get(r, "m_ShowSolution"));
        button.performClick();
        assertFalse(button.isSelected());
        assertFalse(get(r, "m_ShowSolution"));
    }
}
