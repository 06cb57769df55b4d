/*
 * Runs an OpenGL ES scene for a cube-assembly puzzle. It builds seven pieces, a table, grid lines
 * and HUD helper lines, and draws them each frame from a camera that orbits the origin. It turns
 * touch gestures into camera orbit and zoom, and into piece selection, dragging, lifting and
 * rotation. Touch callbacks arrive on the UI thread and hand GL-dependent work to the GL thread
 * with queueEvent, while view visibility changes go back through post. Shared timestamps track the
 * game: onTouchDown starts or resumes the timer, onPause marks a pause, onDrawFrame reports
 * elapsed time, and onTouchUp snaps the selected piece and checks whether the puzzle is solved.
 */
package sk.melvadex.somacube.GL;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import sk.melvadex.GL.GlUtils;
import sk.melvadex.GL.TextRenderer;
import sk.melvadex.GL.primitives.Circle;
import sk.melvadex.GL.primitives.Cube;
import sk.melvadex.GL.primitives.Line;
import sk.melvadex.GL.primitives.Quad;
import sk.melvadex.geometry.Collision;
import sk.melvadex.somacube.Consts;
import sk.melvadex.somacube.callbacks.GameLoopCallback;
import sk.melvadex.somacube.model.PolyCube;
import sk.melvadex.somacube.model.Puzzle;
import sk.melvadex.somacube.model.Table;
import sk.melvadex.somacube.model.UnitCube;
import sk.melvadex.somacube.model.caches.PuzzlesCache;

import toxi.geom.Quaternion;
import toxi.geom.Vec3D;

public class SomaRenderer implements GLSurfaceView.Renderer {
    /**
     * Each light is x, y, z, w with w = 1, so multiplying by the view matrix moves it as a point.
     * The four lights sit at z = 9 above the corners (±9, ±9).
     */
    final static float s_LightsPositions[] = {
            -9.0f, 9.0f, 9.0f, 1.0f,
             9.0f, 9.0f, 9.0f, 1.0f,
             9.0f, -9.0f, 9.0f, 1.0f,
            -9.0f, -9.0f, 9.0f, 1.0f
    };

    /**
     * Four floats per light, so 16 / 4 = 4 lights.
     */
    final static int NUM_LIGHTS = s_LightsPositions.length / 4;
    /**
     * Receives the eye-space light positions every frame in onDrawFrame. Being static, it is
     * shared by every renderer instance.
     */
    static float s_ScratchLightsPositions[] = new float[4*NUM_LIGHTS];

    /**
     * Held weakly. Every use goes through get(), which returns null once the view is gone;
     * onScroll and onTouchUp check for that.
     */
    WeakReference<GLSurfaceView> m_GlView;
    private GameLoopCallback m_Callback;
    TextRenderer m_TextRenderer;

    /**
     * -1 until the first onSurfaceChanged, so that first call never matches and always sets up the
     * viewport, projection and framebuffer.
     */
    int m_ViewWidth = -1;
    int m_ViewHeight = -1;

    /**
     * Pixel sizes derived from dp in initConstants, used both for HUD viewports and for hit areas
     * of gestures.
     */
    public int HUD_SCENE_PREVIEW_WIDTH;
    public int HUD_POLYCUBE_PREVIEW_WIDTH;
    public int HUD_POLYCUBE_MOVE_Z_BORDER_SIZE;

    /**
     * The main projection uses the view aspect ratio; the two HUD projections use aspect 1 because
     * their viewports are square.
     */
    float[] m_ProjectionMatrix = new float[16];
    float[] m_ProjectionMatrixHudScene = new float[16];
    float[] m_ProjectionMatrixHudPolycube = new float[16];
    /**
     * Rebuilt from scratch by onDrawFrame, renderHud and both picking methods before each use, so
     * its content between calls carries no meaning.
     */
    float[] m_ViewMatrix = new float[16];
    float[] m_ModelMatrix = new float[16];
    float[] m_MvpMatrix = new float[16];
    float[] m_NormalMatrix = new float[16];

    Puzzle m_Puzzle;
    Table m_Table;
    /**
     * The list index of each piece is the id passed to render when picking is requested.
     */
    ArrayList<PolyCube> m_Polycubes = new ArrayList<>(7);
    /**
     * Integer bounding box of every piece's snapped unit cubes, min inclusive and max exclusive,
     * filled by updateGlobalBoundingBox and handed to Puzzle.isSolved.
     */
    int[] m_Min = new int[3];
    int[] m_Max = new int[3];

    /**
     * Red, green and blue circles built in initGl, the last two turned 90 degrees about X and Y.
     */
    ArrayList<Circle> m_Circles = new ArrayList<>(3);

    /**
     * Index 0 runs along X, 1 along Y, 2 along Z; renderHud draws the one whose rotate flag is
     * set.
     */
    ArrayList<Line> m_HudPolycubeRotateControlsLines = new ArrayList<>(3);
    /**
     * Alpha of these views signals which rotate control is active; see the show, reset and hide
     * helpers.
     */
    private ImageView[] m_HudPolycubeRotateViews;
    /**
     * Lines from the origin toward the first three lights.
     */
    ArrayList<Line> m_Lines = new ArrayList<>(4);
    /**
     * 21 lines along Y plus 21 along X, built in initGl.
     */
    ArrayList<Line> m_GridLines = new ArrayList<>(20);

    int m_GlslProgramTable;

    /**
     * Orbit angles in degrees: scrolling keeps Z rotation in [0, 360] and clamps the elevation to
     * [0, 80]. The view matrix tilts by elevation - 90, so 35 gives -55.
     */
    float m_CameraRotationZ;
    float m_CameraRotationX;
    float m_RotationZ;
    /**
     * Clamped to [1, 40] by onScale.
     */
    float m_CameraDistance;

    /**
     * One framebuffer with a colour and a depth renderbuffer, recreated whenever the surface size
     * changes.
     */
    int[] m_Fbo = new int[1];
    int[] m_RenderBuffer = new int[2];

	/**
	 * Written on the UI thread in onTouchDown and onTouchUp.
	 */
	private volatile boolean m_TouchDown;

    private boolean m_MovingCamera;

    /**
     * Copy of the last touch-down. handleScrollStart and decideAxisToRotateAndTransform use where
     * the gesture began, not where the finger is now.
     */
    private MotionEvent m_FirsTouchDownEvent;
    /**
     * Written on the GL thread (tap and scroll start) and read on the UI thread in onTouchUp,
     * hence volatile.
     */
    volatile PolyCube m_SelectedPolycube = null;
    /**
     * World-space hit point filled by getPolycubeFromScreenCoord (only x, y, z are written). It is
     * the drag anchor, and its z picks the plane a dragged piece moves in.
     */
    volatile float[] m_ObjectsFirstTouchPoint = {0.0f, 0.0f, 0.0f, 1.0f};

    /**
     * Gesture mode flags. Scroll start or decideAxisToRotateAndTransform sets them, and onTouchUp
     * clears every one.
     */
    private boolean m_MovingPolycube;
    private boolean m_MovingPolycubeZ;

    private boolean m_RotatingPolycube;
    /**
     * When true, the rotation angle comes from horizontal finger travel, otherwise from vertical
     * travel.
     */
    private boolean m_RotatingPolycubeVerticalAxis;
    private boolean m_RotatingPolycubeX;
    private boolean m_RotatingPolycubeY;
    private boolean m_RotatingPolycubeZ;
    private boolean m_ReversePolycubeRotate;

    private View[] m_PolycubeControllerViews;

    /**
     * Stays true after updateGlobalBoundingBox when no piece reports a unit cube.
     */
    private boolean m_BoundingBoxIsEmpty;

    /**
     * Milliseconds since the epoch, -1 meaning not yet set.
     */
    long m_GameStartedAt = -1;
    long m_GameFinishedAt = -1;
    long m_GamePausedAt = -1;

    /**
     * Total milliseconds spent paused, subtracted from every elapsed-time report.
     */
    long m_GamePausedFor = 0;

    /**
     * Read once from shared preferences in initConstants.
     */
    private boolean PREFS_FREE_CAMERA;
    private boolean PREFS_SHOW_GRID;
    boolean m_SoundMuted;

    /**
     * Stays null when sounds are muted at construction.
     */
    SoundPool m_SoundPool;

    /**
     * Maps each sound to the sample id returned by SoundPool.load.
     */
    HashMap<Sound, Integer> m_Sounds = new HashMap<>(2);

    private enum Sound {
        Solved,
        Snap
    }

    /**
     * Only CPU-side state is built here; every GL object is created later in initGl from
     * onSurfaceCreated. initData needs the view's context, so the weak reference is stored first.
     */
    public SomaRenderer(final GLSurfaceView glSurfaceView) {
        m_GlView = new WeakReference<>(glSurfaceView);
        m_ShowSolution = false;

        resetCamera();
        initConstants(glSurfaceView.getContext());
        initData();
        initHud();

        initSoundsAndMusic(glSurfaceView.getContext());
    }

    /**
     * Default orbit: half a turn about Z, 35 degrees of elevation, 25 units from the origin.
     */
    private void resetCamera() {
        m_CameraRotationZ = 180.0f;
        m_CameraDistance = 25.0f;
        m_CameraRotationX = 35.0f;
        m_RotationZ = 0.0f;

        if(Consts.SCREENSHOTS) {
            m_CameraRotationZ = 150;
            m_CameraDistance = 15;
        }
    }

    /**
     * Converts dp to pixels with the display density; at density 2.0 the previews are 400 px wide
     * and the lift strip on the left is 200 px.
     */
    private void initConstants(Context c) {
        float dc = c.getResources().getDisplayMetrics().density;

        int HUD_SCENE_PREVIEW_WIDTH_DP = 200;

        HUD_SCENE_PREVIEW_WIDTH = Math.round(HUD_SCENE_PREVIEW_WIDTH_DP * dc);
        HUD_POLYCUBE_PREVIEW_WIDTH = HUD_SCENE_PREVIEW_WIDTH;

        HUD_POLYCUBE_MOVE_Z_BORDER_SIZE = Math.round(100 * dc);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        PREFS_FREE_CAMERA = prefs.getBoolean("prefs_free_camera", false);
        PREFS_SHOW_GRID = prefs.getBoolean("prefs_show_grid", false);
    }

    /**
     * onDrawFrame calls m_Puzzle.renderGhost on every frame, so a puzzle must be loaded before the
     * first frame.
     */
    public void loadPuzzleWithServerId(long serverId){
        m_Puzzle = PuzzlesCache.getPuzzleWithServerId(m_GlView.get().getContext(), serverId);
    }

    public void onResume() {
    }

    /**
     * Marks a pause only while the game is running: started, not finished and not already paused,
     * so repeated pauses keep the first timestamp. onTouchDown adds the paused span when play
     * resumes.
     */
    public void onPause(){
        if(m_GameStartedAt > 0 && m_GameFinishedAt < 0 && m_GamePausedAt < 0){
            m_GamePausedAt = System.currentTimeMillis();
        }
    }

    /**
     * Releases text resources and the sound pool. Clearing the controller views makes the posted
     * show/hide runnables return early.
     */
    public void onDestroy() {
        if(m_TextRenderer != null) {
            m_TextRenderer.clear();
        }

        m_PolycubeControllerViews = null;

        if(m_SoundPool != null) {
            m_SoundPool.release();
        }
    }

    /**
     * Both HUD previews draw into square viewports, hence aspect 1 with a 45-degree field of view
     * and a depth range of 1 to 100.
     */
    private void initHud() {
        float aspect = 1.0f;
        Matrix.perspectiveM(m_ProjectionMatrixHudScene, 0, 45, aspect, 1, 100);
        Matrix.perspectiveM(m_ProjectionMatrixHudPolycube, 0, 45, aspect, 1, 100);
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // Depth test and back-face culling stay on for the whole scene. The blend function is set
        // once here, but blending is switched on only around grid drawing.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LESS);
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // A new surface means a new GL context, so every GL resource is rebuilt.
        initGl();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        // An unchanged size skips rebuilding the projection and the framebuffer.
        if (m_ViewWidth == width && m_ViewHeight == height) {
            return; // do not need to update
        }

        m_ViewWidth = width;
        m_ViewHeight = height;

        GLES20.glViewport(0, 0, width, height);

        // For a 1920 x 1080 surface the ratio is about 1.78.
        float ratio = (float) width / height;
        Matrix.perspectiveM(m_ProjectionMatrix, 0, 45, ratio, 1, 100);

        createFbo(width, height);

        // Controllers are hidden after a size change while m_SelectedPolycube is left as it is.
        hidePolycubeControllers();
        hideAllHudPolycubeRotateControls();
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // report the elapsed game time while the game is running
        if(this.m_GameStartedAt > 0 && this.m_GameFinishedAt == -1 && m_GamePausedAt < 0){
            // Elapsed = now - start - paused, so a game started 10,000 ms ago with 3,000 ms paused
            // reports 7,000. Needs a callback set once a touch has started the game.
            m_Callback.onFrameRendered(System.currentTimeMillis() - m_GameStartedAt - m_GamePausedFor);
        }

        GLES20.glViewport(0, 0, m_ViewWidth, m_ViewHeight);

        // For a fixed-point colour buffer GL clamps each component to [0, 1], so the clear colour
        // is white.
        GLES20.glClearColor(1.08f, 1.08f, 1.08f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // rotateM post-multiplies, so points are first turned about Z, then tilted about X, then
        // pushed back by the distance. The picking methods repeat this exact sequence; if they
        // differed, taps would hit the wrong pieces.
        Matrix.setIdentityM(m_ViewMatrix, 0);
        Matrix.translateM(m_ViewMatrix, 0, 0.0f, 0.0f, -m_CameraDistance);
        Matrix.rotateM(m_ViewMatrix, 0, m_CameraRotationX - 90, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(m_ViewMatrix, 0, m_CameraRotationZ, 0.0f, 0.0f, 1.0f);

        if(Consts.SCREENSHOTS){
            Matrix.translateM(m_ViewMatrix, 0, 0.0f, 2.5f, 0.0f);
        }

        //set the lights
        for (int i=0; i<NUM_LIGHTS; i++) {
            // Transforms light i from offset i*4 of the world array into the same offset of the
            // scratch array.
            Matrix.multiplyMV(s_ScratchLightsPositions, i*4, m_ViewMatrix, 0, s_LightsPositions, i*4);
        }

        // polycubes
        if(!Consts.SCREENSHOTS) {
            // picking is false, so every piece gets id -1.
            renderPolycubes(
                    m_ProjectionMatrix,
                    m_ViewMatrix,
                    false,
                    s_ScratchLightsPositions,
                    NUM_LIGHTS
            );
        }

        // ghost
        m_Puzzle.renderGhost(
                m_ProjectionMatrix,
                m_ViewMatrix,
                s_ScratchLightsPositions,
                NUM_LIGHTS,
                m_ShowSolution
        );

        // table
        if(!Consts.SCREENSHOTS) {
            m_Table.render(m_ProjectionMatrix, m_ViewMatrix, s_ScratchLightsPositions, NUM_LIGHTS);
        }

        // grid
        if(PREFS_SHOW_GRID && !Consts.SCREENSHOTS) {
            renderGrid(m_ProjectionMatrix, m_ViewMatrix);
        }

        // renderHud changes the viewport and overwrites m_ViewMatrix; the next frame rebuilds
        // both.
        if(!Consts.SCREENSHOTS) {
            // hud - scene preview
            // hud - polycube
            renderHud();
        }
    }

    /**
     * With picking on, a piece gets its list index as id; otherwise -1.
     */
    private void renderPolycubes(float[] projection, float[] view, boolean picking, float[] lightsPositions, int lightsCount) {
        for(int i=0; i<m_Polycubes.size(); i++) {
            m_Polycubes.get(i).render(
                    projection,
                    view,
                    lightsPositions,
                    lightsCount,
                    picking ? i : -1
            );
        }
    }

    /**
     * GL_LEQUAL lets lines at the same depth as already drawn surfaces pass the test. Blending is
     * enabled only while the lines are drawn.
     */
    private void renderGrid(float[] projection, float[] view) {
        GLES20.glLineWidth(2);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        for(Line l : m_GridLines) {
            l.render(projection, view);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Draws up to two square previews along the bottom edge (GL viewports start at the
     * bottom-left): the scene on the left unless free camera is on, and the selected piece on the
     * right.
     */
    private void renderHud() {
        float[] orthographicMatrix = new float[16];
        float[] mvpMatrix = new float[16];
        Matrix.orthoM(
                orthographicMatrix,
                0,
                0,
                m_GlView.get().getWidth(),
                0,
                m_GlView.get().getHeight(),
                -1,
                1
        );

        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.translateM(
                mvpMatrix,
                0,
                100,
                m_ViewHeight - 100,
                0);

        Matrix.multiplyMM(mvpMatrix, 0, orthographicMatrix, 0, mvpMatrix, 0);

        // scene preview
        if(!PREFS_FREE_CAMERA) {
            // The scene preview uses the camera's orbit angles at a fixed distance of 20 with no
            // lights (null, 0).
            int preview_border_size = HUD_SCENE_PREVIEW_WIDTH;

            GLES20.glViewport(
                    0,
                    0,
                    preview_border_size,
                    preview_border_size
            );
            // Only depth is cleared, so the preview is drawn over the main scene's colour while
            // still sorting its own geometry.
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
            Matrix.setIdentityM(m_ViewMatrix, 0);
            Matrix.translateM(m_ViewMatrix, 0, 0.0f, 0.0f, -20);
            Matrix.rotateM  (m_ViewMatrix, 0, m_CameraRotationX - 90, 1.0f, 0.0f, 0.0f);
            Matrix.rotateM  (m_ViewMatrix, 0, m_CameraRotationZ, 0.0f, 0.0f, 1.0f);

            renderPolycubes(m_ProjectionMatrixHudScene, m_ViewMatrix, false, null, 0);
            renderGrid      (m_ProjectionMatrixHudScene, m_ViewMatrix);
        }

        // polycube preview
        if(m_SelectedPolycube != null) {
            // The piece preview sits in the bottom-right square, matching the rotate hit area
            // tested in handleScrollStart.
            int preview_border_size = HUD_POLYCUBE_PREVIEW_WIDTH;

            GLES20.glViewport(
                    m_ViewWidth - preview_border_size,
                    0,
                    preview_border_size,
                    preview_border_size
            );
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
            Matrix.setIdentityM(m_ViewMatrix, 0);
            // A fixed tilt of -55 degrees equals the default 35-degree elevation, while the Z
            // rotation follows the camera so the piece faces the way it does in the scene.
            Matrix.translateM   (m_ViewMatrix, 0, 0.0f, 0.0f, -5);
            Matrix.rotateM      (m_ViewMatrix, 0, -55, 1.0f, 0.0f, 0.0f);
            Matrix.rotateM      (m_ViewMatrix, 0, m_CameraRotationZ, 0.0f, 0.0f, 1.0f);
            // Id -2 sets the preview apart from picking (list index) and normal drawing (-1).
            m_SelectedPolycube.render(m_ProjectionMatrixHudPolycube, m_ViewMatrix, null, 0, -2);

            // polycube rotate control
            if( m_RotatingPolycubeX ) {
                m_HudPolycubeRotateControlsLines.get(0).render(m_ProjectionMatrixHudPolycube, m_ViewMatrix);
            }
            if( m_RotatingPolycubeY ) {
                m_HudPolycubeRotateControlsLines.get(1).render(m_ProjectionMatrixHudPolycube, m_ViewMatrix);
            }
            if( m_RotatingPolycubeZ ) {
                m_HudPolycubeRotateControlsLines.get(2).render(m_ProjectionMatrixHudPolycube, m_ViewMatrix);
            }
        }
    }

    /**
     * Static GL state of the primitives is created first. Puzzle.setTexture takes PolyCube's
     * texture, so PolyCube.initGl must run before it.
     */
    private void initGl() {
        Context c = m_GlView.get().getContext();

        // initialize static
        m_TextRenderer = new TextRenderer();

        Cube.initGl();
        Quad.initGl();
        PolyCube.initGl(c);
        Puzzle.initGl(c);
        Puzzle.setTexture(PolyCube.getTexture());

        // a new GL context (after a pause) makes every line and circle anew
        m_Circles.clear();
        m_GridLines.clear();
        m_Lines.clear();
        m_HudPolycubeRotateControlsLines.clear();

        // Circles of radius 1.6 with 64 segments: red in its own plane, green turned 90 degrees
        // about X, blue 90 degrees about Y.
        float circleR = 1.6f;

        Circle circle = new Circle(c, circleR, 64, new float[]{0.8f, 0, 0, 1});
        m_Circles.add(circle);

        circle = new Circle(c, circleR, 64, new float[]{0, 0.8f, 0, 1});
        circle.rotateByX(90);
        m_Circles.add(circle);

        circle = new Circle(c, circleR, 64, new float[]{0, 0, 0.8f, 1});
        circle.rotateByY(90);
        m_Circles.add(circle);

        // Grid lines run at half-integer coordinates from -10.5 to 9.5 and lie at z = -0.5, half a
        // unit below the origin.
        float d = 0.5f, z = d;

        for(int x=-10; x<=10; x++) {
            Line l = new Line(c, new float[]{x - d, -10 - d, -z}, new float[]{x - d, 10 - d, -z});
            m_GridLines.add(l);
        }
        for(int y=-10; y<=10; y++) {
            Line l = new Line(c, new float[]{-10 - d, y - d, -z}, new float[]{10 - d, y - d, -z});
            m_GridLines.add(l);
        }

        // A 24-unit table textured from an asset image, with GL setup needing the context.
        m_Table = new Table(24, "table_04.jpg");
        m_Table.initGl(c);

        // Only the first three of the four lights get a line.
        for(int i=0; i<3; i++) {
            m_Lines.add(new Line(
                    c,
                    new float[]{0, 0, 0},
                    new float[]{s_LightsPositions[4*i + 0], s_LightsPositions[4*i + 1], s_LightsPositions[4*i + 2]}
            ));
        }

        // Each axis line runs from -2 to 2; the list order X, Y, Z matches the indexes renderHud
        // reads.
        m_HudPolycubeRotateControlsLines.add(new Line(
                c,
                new float[]{-2, 0, 0},
                new float[]{2, 0, 0}
        ));
        m_HudPolycubeRotateControlsLines.add(new Line(
                c,
                new float[]{0, -2, 0},
                new float[]{0, 2, 0}
        ));
        m_HudPolycubeRotateControlsLines.add(new Line(
                c,
                new float[]{0, 0, -2},
                new float[]{0, 0, 2}
        ));

        // All three axis lines are red.
        for(Line l : m_HudPolycubeRotateControlsLines) {
            l.setColor(0.8f, 0, 0);
        }

        // shaders
        loadShaders(c);
    }

    /**
     * Deletes the previous framebuffer and its renderbuffers before making new ones. On the first
     * call m_Fbo[0] is 0, which is not a framebuffer, so nothing is deleted.
     */
    private void createFbo(int width, int height) {
        if( GLES20.glIsFramebuffer(m_Fbo[0]) ){
            GLES20.glDeleteRenderbuffers(2, m_RenderBuffer, 0);
            GLES20.glDeleteFramebuffers(1, m_Fbo, 0);
        }

        GLES20.glGenFramebuffers(1, m_Fbo, 0);
        GLES20.glGenRenderbuffers(2, m_RenderBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, m_Fbo[0]);

        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, m_RenderBuffer[0]);
        // Colour storage uses the RGBA8 constant from GLES30; depth uses 16 bits.
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES30.GL_RGBA8, width, height);
        GLES20.glFramebufferRenderbuffer(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_RENDERBUFFER,
                m_RenderBuffer[0]
        );

        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, m_RenderBuffer[1]);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
        GLES20.glFramebufferRenderbuffer(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER,
                m_RenderBuffer[1]
        );

        // An incomplete framebuffer is only logged.
        if( GLES20.GL_FRAMEBUFFER_COMPLETE != GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) ) {
            Log.e("SomaCube", "FBO is broken");
        }

        // Rebinds the default framebuffer so later drawing goes to the screen.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Builds the seven pieces from unit-cube offsets relative to their own origin, then moves them
     * to start spots: four in a column at x = -9 and three at x = 11. restartGame also calls this,
     * and the list is cleared first.
     */
    private void initData() {
        Context c = m_GlView.get().getContext();

        m_Polycubes.clear();

        PolyCube polycube = new PolyCube(c, "V");
        polycube.addCube(0, 0, 0);
        polycube.addCube(1, 0, 0);
        polycube.addCube(0, 0, 1);
        polycube.move(-9, -5, 0);
        m_Polycubes.add(polycube);

        polycube = new PolyCube(c, "L");
        polycube.addCube(-1, 0, 0);
        polycube.addCube(0, 0, 0);
        polycube.addCube(1, 0, 0);
        polycube.addCube(-1, 0, 1);
        polycube.move(-9, -1, 0);
        m_Polycubes.add(polycube);

        polycube = new PolyCube(c, "T");
        polycube.addCube(-1, 0, 0);
        polycube.addCube(0, 0, 0);
        polycube.addCube(1, 0, 0);
        polycube.addCube(0, 0, 1);
        polycube.move(-9, 3, 0);
        m_Polycubes.add(polycube);

        polycube = new PolyCube(c, "Z");
        polycube.addCube(-1, 0, 0);
        polycube.addCube(0, 0, 0);
        polycube.addCube(0, 0, 1);
        polycube.addCube(1, 0, 1);
        polycube.move(-9, 7, 0);
        m_Polycubes.add(polycube);

        polycube = new PolyCube(c, "A");
        polycube.addCube(0, 0, 0);
        polycube.addCube(0, 0, 1);
        polycube.addCube(0, 1, 0);
        polycube.addCube(1, 1, 0);
        polycube.move(11, -4, 0);
        m_Polycubes.add(polycube);

        polycube = new PolyCube(c, "B");
        polycube.addCube(0, 0, 0);
        polycube.addCube(0, 0, 1);
        polycube.addCube(0, -1, 0);
        polycube.addCube(1, -1, 0);
        polycube.move(11, 0, 0);
        m_Polycubes.add(polycube);

        polycube = new PolyCube(c, "P");
        polycube.addCube(0, 0, 0);
        polycube.addCube(0, 0, 1);
        polycube.addCube(0, 1, 0);
        polycube.addCube(1, 0, 0);
        polycube.move(11, 7, 0);
        m_Polycubes.add(polycube);

        // The bounding box must match the fresh layout before the first solve check.
        updateGlobalBoundingBox();
    }

    /**
     * Opens both table shader sources from assets and links them. On IOException only the stack
     * trace is printed and m_GlslProgramTable keeps its previous value (0 at first).
     */
    public void loadShaders(Context c) {
        // generate program
        InputStream vertexShaderStream = null;
        InputStream fragmentShaderStream = null;
        try {
            vertexShaderStream = c.getAssets().open("shaders/table.vsh");
            fragmentShaderStream = c.getAssets().open("shaders/table.fsh");

            m_GlslProgramTable = GlUtils.loadGlslProgram(vertexShaderStream, fragmentShaderStream);

            vertexShaderStream.close();
            fragmentShaderStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Casts a ray through a screen point and returns the nearest piece it hits, or null. The
     * screen point is unprojected at window depth 0 (near plane) and 1 (far plane); y is flipped
     * because screen y grows downward while GL window y grows upward. When intersectionPoint is
     * non-null it receives x, y, z of the nearest hit.
     */
    public PolyCube getPolycubeFromScreenCoord(int x, int y,  float[] intersectionPoint) {
        int[] view = new int[4];
        float[] zero = new float[4];
        float[] from = new float[4];
        float[] to = new float[4];

        // Uses GL calls, so it must run on the GL thread; callers get there through queueEvent.
        GLES20.glViewport(0, 0, m_ViewWidth, m_ViewHeight);

        Matrix.setIdentityM(m_ViewMatrix, 0);
        Matrix.translateM(m_ViewMatrix, 0, 0.0f, 0.0f, -m_CameraDistance);
        Matrix.rotateM(m_ViewMatrix, 0, m_CameraRotationX - 90, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(m_ViewMatrix, 0, m_CameraRotationZ, 0.0f, 0.0f, 1.0f);

        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, view, 0);
        GLU.gluProject(0, 0, 1, m_ViewMatrix, 0, m_ProjectionMatrix, 0, view, 0, zero, 0);
        // Only the far-plane unprojection decides success; if it fails the method returns null.
        boolean ok = (1 == GLU.gluUnProject(x, view[3] - y, 1, m_ViewMatrix, 0, m_ProjectionMatrix, 0, view, 0, to, 0));
        GLU.gluUnProject(x, view[3] - y, 0, m_ViewMatrix, 0, m_ProjectionMatrix, 0, view, 0, from, 0);

        PolyCube retCube = null;

        if(ok) {
            // Divides by w to turn the homogeneous result into plain coordinates.
            to[0] /= to[3];
            to[1] /= to[3];
            to[2] /= to[3];
            to[3] = 1.0f;

            from[0] /= from[3];
            from[1] /= from[3];
            from[2] /= from[3];
            from[3] = 1.0f;

            float d;
            // Any hit nearer than 100,000 units replaces the current best, so the closest piece
            // along the ray wins.
            float minD = 100000;

            for( PolyCube pc : m_Polycubes) {
                float[] ipoint = pc.rayIntersectionPoint(m_ProjectionMatrix, m_ViewMatrix, from, to);
                if( ipoint != null ) {
                    d = Collision.distance(from, ipoint);
                    if(d < minD) {
                        if( intersectionPoint != null ) {
                            System.arraycopy(ipoint, 0, intersectionPoint, 0, 3);
                        }
                        retCube = pc;
                        minD = d;
                    }
                }
            }
        }

        return retCube;
    }

    /**
     * Intersects the ray under a screen point with the horizontal plane z = zPlane and returns
     * that point, or (0, 0, 0) if unprojection fails. The plane is stored as (0, 0, 1, -zPlane).
     */
    private float[] getWorldCoordsFromScreenAtZPlane(int x, int y, float zPlane) {
        float plane[] = new float[] {0, 0, 1, -zPlane};

        int[] view = new int[4];
        float[] from = new float[4];
        float[] to = new float[4];
        float[] retPoint = new float[3];

        GLES20.glViewport(0, 0, m_ViewWidth, m_ViewHeight);

        Matrix.setIdentityM(m_ViewMatrix, 0);
        Matrix.translateM(m_ViewMatrix, 0, 0.0f, 0.0f, -m_CameraDistance);
        Matrix.rotateM(m_ViewMatrix, 0, m_CameraRotationX - 90, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(m_ViewMatrix, 0, m_CameraRotationZ, 0.0f, 0.0f, 1.0f);

        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, view, 0);
        boolean okto   = (1 == GLU.gluUnProject(x, view[3] - y, 1.0f, m_ViewMatrix, 0, m_ProjectionMatrix, 0, view, 0, to,   0));
        boolean okfrom = (1 == GLU.gluUnProject(x, view[3] - y, 0.0f, m_ViewMatrix, 0, m_ProjectionMatrix, 0, view, 0, from, 0));

        if(okto && okfrom) {
            to[0]   /= to[3];
            to[1]   /= to[3];
            to[2]   /= to[3];
            to[3]   = 1.0f;

            from[0] /= from[3];
            from[1] /= from[3];
            from[2] /= from[3];
            from[3] = 1.0f;

            // Turns the far point into a unit direction from the near point.
            to[0] -= from[0];
            to[1] -= from[1];
            to[2] -= from[2];
            to[3] = 0.0f;

            float len = (float)Math.sqrt(to[0]*to[0] + to[1]*to[1] + to[2]*to[2]);

            to[0] /= len;
            to[1] /= len;
            to[2] /= len;

            // t = -(n·from + d) / (n·dir). Example: from (0, 0, 20), direction (0, 0, -1) and
            // zPlane 1 give t = -(20 - 1) / -1 = 19, landing at z = 1.
            float t = -1 * (
                    plane[0]*from[0] +
                    plane[1]*from[1] +
                    plane[2]*from[2] + plane[3]
            ) /
            (
                    plane[0]*to[0] +
                    plane[1]*to[1] +
                    plane[2]*to[2]
            );

            retPoint[0] = from[0] + to[0]*t;
            retPoint[1] = from[1] + to[1]*t;
            retPoint[2] = from[2] + to[2]*t;
        }

        return retPoint;
    }

    /**
     * The event is copied because the caller may recycle the original before the queued runnable
     * runs. Picking needs the GL thread. A tap on a piece selects it; a tap on empty space
     * deselects. Either way the hit point is written into m_ObjectsFirstTouchPoint.
     */
    public void onSingleTapUp(MotionEvent e) {
        final MotionEvent me = MotionEvent.obtain(e);

        m_GlView.get().queueEvent(new Runnable() {
            @Override
            public void run() {
                PolyCube polycube = SomaRenderer.this.getPolycubeFromScreenCoord(
                        Math.round(me.getX()),
                        Math.round(me.getY()),
                        SomaRenderer.this.m_ObjectsFirstTouchPoint);

                if(SomaRenderer.this.m_SelectedPolycube != null && SomaRenderer.this.m_SelectedPolycube != polycube) {
                    SomaRenderer.this.m_SelectedPolycube.unselect();
                }
                SomaRenderer.this.m_SelectedPolycube = polycube;
                if(SomaRenderer.this.m_SelectedPolycube != null) {
                    SomaRenderer.this.m_SelectedPolycube.select();
                    SomaRenderer.this.showPolycubeControllers();
                    SomaRenderer.this.resetHudPolycubeRotateControls();
                }
                else {
                    SomaRenderer.this.hidePolycubeControllers();
                    SomaRenderer.this.hideAllHudPolycubeRotateControls();
                }

                // The copy is recycled only after the GL thread is done with it.
                me.recycle();
            }
        });
    }

    /**
     * Copies both events and handles the scroll on the GL thread. Returns true only when work was
     * queued; false for null events or a collected view.
     */
    public boolean onScroll(MotionEvent pointerDown, final MotionEvent pointer, final float dx, final float dy) {
        if(pointerDown == null || pointer == null) {
            return false;
        }
        else {
            final MotionEvent md = MotionEvent.obtain(pointerDown);
            final MotionEvent mr = MotionEvent.obtain(pointer);

            GLSurfaceView glView = m_GlView.get();

            if (md != null && mr != null && glView != null) {
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        final int x = Math.round(mr.getX());
                        final int y = Math.round(mr.getY());

                        // zero deltas mark the start of a scroll
                        if (dx == 0 && dy == 0) {
                            SomaRenderer.this.handleScrollStart(x, y);
                        } else {
                            SomaRenderer.this.handleScrollInProgress(x, y, dx, dy, md, mr);
                        }
                        md.recycle();
                        mr.recycle();
                    }

                });

                return true;
            }
        }

        return false;
    }

    /**
     * Chooses the gesture mode from where the finger first went down. In the left strip, a piece
     * under the finger is dragged, otherwise the selected piece is lifted. In the bottom-right
     * preview square (with a selection) it rotates. Anywhere else a piece is picked. Missing
     * everything orbits the camera.
     */
    private void handleScrollStart(int x, int y) {
        final int x1 = Math.round(m_FirsTouchDownEvent.getX());
        final int y1 = Math.round(m_FirsTouchDownEvent.getY());

        PolyCube polycube = null;

        // Example at density 2: the strip is x < 200 px; on a 1920 x 1080 view with a 400 px
        // preview, the rotate area is x > 1520 and y > 680.
        if ( x1 < HUD_POLYCUBE_MOVE_Z_BORDER_SIZE ) {
            polycube = getPolycubeFromScreenCoord(x1, y1, null);
            if (polycube == null) {
                // Lift mode can be set with no piece selected; handleScrollInProgress ignores it
                // then.
                m_MovingPolycubeZ = true;
            }
        }
        else if(m_SelectedPolycube != null &&
            x1 > m_ViewWidth  - HUD_POLYCUBE_PREVIEW_WIDTH &&
            y1 > m_ViewHeight - HUD_SCENE_PREVIEW_WIDTH) {

            m_RotatingPolycube = true;
        }
        else {
            polycube = getPolycubeFromScreenCoord(x1, y1, null);
        }

        // The camera moves only when no piece was hit and neither rotation nor lifting was chosen.
        if(polycube == null && !m_RotatingPolycube && !m_MovingPolycubeZ) {
            m_MovingCamera = true;
        }

        if(polycube != null) {
            m_MovingPolycube = true;
            if (m_SelectedPolycube != null && m_SelectedPolycube != polycube) {
                m_SelectedPolycube.unselect();
            }

            m_SelectedPolycube = polycube;
            m_SelectedPolycube.select();
            showPolycubeControllers();
            resetHudPolycubeRotateControls();

            // set objects position here
            getPolycubeFromScreenCoord(x, y, m_ObjectsFirstTouchPoint);
        }

        // Hides the controls when the gesture ended without any selection.
        if (m_SelectedPolycube == null) {
            hidePolycubeControllers();
            hideAllHudPolycubeRotateControls();
        }
    }

    /**
     * dx and dy are the detector's scroll deltas in pixels; md and mr are the touch-down and
     * current events. After any move of a piece, the selected piece is tested against the others.
     */
    private void handleScrollInProgress(int x, int y, float dx, float dy, MotionEvent md, MotionEvent mr) {
        if (m_MovingCamera) {
            // 0.33 degrees per pixel. Example: Z = 10 and dx = 60 give 10 - 19.8 = -9.8, which
            // wraps to 350.2.
            m_CameraRotationZ -= 0.33f * dx;

            if (m_CameraRotationZ < 0) {
                m_CameraRotationZ += 360.0f;
            } else if (m_CameraRotationZ > 360) {
                m_CameraRotationZ -= 360.0f;
            }

            m_CameraRotationX = Math.max(Math.min(80.0f, m_CameraRotationX - 0.33f * dy), 0.0f);
        } else if (m_SelectedPolycube != null) {
            if( m_MovingPolycube ) {
                // Intersecting with the plane at the anchor's z keeps the piece at its height
                // while following the finger. The delta is measured from the anchor, not from the
                // last frame.
                float[] point = getWorldCoordsFromScreenAtZPlane(
                        x,
                        y,
                        m_ObjectsFirstTouchPoint[2]
                );

                m_SelectedPolycube.setPositionDelta(
                        m_Table,
                        point[0] - m_ObjectsFirstTouchPoint[0],
                        point[1] - m_ObjectsFirstTouchPoint[1],
                        0
                );
            }
            else if( m_MovingPolycubeZ ) {
                // Finger travel since touch-down as a fraction of view height, times -8. Example:
                // moving up 270 px on a 1080 px view gives -0.25, raising the piece by 2 units.
                float dy_normalized = (mr.getY() - md.getY()) / m_ViewHeight;
                m_SelectedPolycube.setPositionDelta(m_Table, 0, 0, -8.0f * dy_normalized);
            }
            else if( m_RotatingPolycube ) {
                float X = 0, Y = 0;
                // By default the offsets are negated; the reverse flag from
                // decideAxisToRotateAndTransform flips the sign.
                if( m_ReversePolycubeRotate ) {
                    X = mr.getX() - md.getX();
                    Y = mr.getY() - md.getY();
                }
                else {
                    X = - (mr.getX() - md.getX());
                    Y = - (mr.getY() - md.getY());
                }

                Quaternion q = null;

                // half a turn per preview width
                float tmp_rot = (float)(((m_RotatingPolycubeVerticalAxis ? X : Y) / HUD_POLYCUBE_PREVIEW_WIDTH) * Math.PI);

                if(m_RotatingPolycubeX ) {
                    q = Quaternion.createFromAxisAngle(new Vec3D(1, 0, 0), tmp_rot);
                }
                else if( m_RotatingPolycubeY ) {
                    q = Quaternion.createFromAxisAngle(new Vec3D(0, 1, 0), tmp_rot);
                }
                else if( m_RotatingPolycubeZ ) {
                    q = Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), tmp_rot);
                }
                else {
                    // The first move with no axis chosen only picks the axis; q stays null, so no
                    // rotation happens in this step.
                    decideAxisToRotateAndTransform(X, Y);
                }

                if(q != null) {
                    m_SelectedPolycube.setRotationDelta(q);
                }
            }

            // Checks the selected piece against each other piece and stops at the first
            // intersection.
            for( PolyCube pc : m_Polycubes ) {
                if( pc == m_SelectedPolycube) {
                    continue;
                }
                m_SelectedPolycube.prepareForPolyCubesCollisionTest();
                if( m_SelectedPolycube.checkIntersectionWithPolycube(pc) ) {
                    break;
                }
            }
        }
    }

    /**
     * View visibility must change on the UI thread, hence post. A null array means no views were
     * set or onDestroy cleared them.
     */
    private void showPolycubeControllers() {
        m_GlView.get().post(new Runnable() {
            @Override
            public void run() {
                if( m_PolycubeControllerViews == null ) {
                    return;
                }

                for(View v : m_PolycubeControllerViews) {
                    if(v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void hidePolycubeControllers() {
        m_GlView.get().post(new Runnable() {
            @Override
            public void run() {
                if( m_PolycubeControllerViews == null ) {
                    return;
                }

                for(View v : m_PolycubeControllerViews) {
                    if(v != null) {
                        v.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Shows control i at 0.85 alpha and makes the others fully transparent.
     */
    private void showHudPolycubeRotateControl(final int i) {
        m_GlView.get().post(new Runnable() {
            @Override
            public void run() {
                if( m_PolycubeControllerViews == null ) {
                    return;
                }

                for(int j=0; j<m_HudPolycubeRotateViews.length; j++) {
                    ImageView v = m_HudPolycubeRotateViews[j];
                    if(v != null) {
                        v.setAlpha( i == j ? 0.85f : 0.0f);
                    }
                }
            }
        });
    }

    /**
     * All rotate controls go half transparent, the state shown while a piece is selected and no
     * axis is active.
     */
    private void resetHudPolycubeRotateControls() {
        m_GlView.get().post(new Runnable() {
            @Override
            public void run() {
                if( m_PolycubeControllerViews == null ) {
                    return;
                }

                for(final ImageView iv : m_HudPolycubeRotateViews) {
                    iv.setAlpha(0.5f);
                }
            }
        });
    }

    /**
     * Makes every rotate control fully transparent.
     */
    private void hideAllHudPolycubeRotateControls() {
        m_GlView.get().post(new Runnable() {
            @Override
            public void run() {
                if( m_PolycubeControllerViews == null ) {
                    return;
                }

                for(ImageView v : m_HudPolycubeRotateViews) {
                    v.setAlpha(0.0f);
                }
            }
        });
    }

    /**
     * Picks the rotation axis on the first move of a rotate gesture. quadrant rounds the camera's
     * Z angle to the nearest quarter turn with a 22.5-degree bias. Examples: 180 gives 202.5 / 90
     * = 2.25, so 2; 300 gives 322.5 / 90 ≈ 3.58, so 4 % 4 = 0; 60 gives 82.5 / 90 ≈ 0.92, so 1.
     */
    private void decideAxisToRotateAndTransform(float x, float y) {
        int quadrant = Math.round((m_CameraRotationZ + Math.signum(m_CameraRotationZ)* 22.5f) / 90.0f) % 4;

        // A mostly horizontal drag spins the piece about world Z, with the angle taken from
        // horizontal travel.
        if(Math.abs(x) > Math.abs(y)) {
            m_RotatingPolycubeVerticalAxis = true;

            // Z rotate
            m_RotatingPolycubeZ = true;
            showHudPolycubeRotateControl(2);
        }
        else {
            // Horizontal offset of the touch-down from the centre of the preview square.
            float dx = m_FirsTouchDownEvent.getX() - (m_ViewWidth - HUD_POLYCUBE_PREVIEW_WIDTH*.5f);

            // For a vertical drag, touches in the right half use control 0 and touches in the left
            // half use control 1. Which world axis is rotated, and whether the sign is flipped,
            // depends on the camera quadrant.
            if( m_FirsTouchDownEvent.getX() >= m_ViewWidth - HUD_POLYCUBE_PREVIEW_WIDTH*.5f ) {
                if(quadrant == 0 || quadrant == 2) {
                    // X rotate
                    m_RotatingPolycubeX = true;
                } else {
                    // Y rotate
                    m_RotatingPolycubeY = true;
                }
                showHudPolycubeRotateControl(0);
                m_ReversePolycubeRotate = (quadrant == 1 || quadrant == 2);
            }
            else {
                // rotate around horizontal axis
                if(quadrant == 0 || quadrant == 2) {
                    // Y rotate
                    m_RotatingPolycubeY = true;
                } else {
                    // X rotate
                    m_RotatingPolycubeX = true;
                }
                showHudPolycubeRotateControl(1);
                m_ReversePolycubeRotate = (dx < 0 && (quadrant == 0 || quadrant == 1)) || (dx > 0 && (quadrant == 2 || quadrant == 3) );
            }
        }
    }

    /**
     * Divides the distance by the pinch scale factor, so spreading fingers (factor > 1) moves
     * closer. Example: 25 / 1.25 = 20; the result is clamped to [1, 40].
     */
    public void onScale(ScaleGestureDetector scaleGestureDetector) {
        m_CameraDistance = Math.max(
                Math.min(
                        40.0f,
                        m_CameraDistance / scaleGestureDetector.getScaleFactor()
                ),
                1.0f
        );
    }

    // the aim of this method is to catch very first touch
    public void onTouchDown(MotionEvent e) {
        // set the start of game in the very first touch even before any
        // GL surface related code is executed (e.g. when surface is initialized
        // or any action with polycubes is executed)
        if( m_GameStartedAt < 0 ) {
            // The very first touch starts the timer.
            m_GameStartedAt = System.currentTimeMillis();
        }
        else if( m_GamePausedAt > 0 && m_GameFinishedAt < 0 ){
            // A touch after a pause adds the paused span. Example: paused 5,000 ms before this
            // touch, so m_GamePausedFor grows by 5,000 and the pause mark is cleared.
            m_GamePausedFor += System.currentTimeMillis() - m_GamePausedAt;
            m_GamePausedAt = -1;
        }

        // Kept until the next touch-down and read when the scroll starts.
        m_FirsTouchDownEvent = MotionEvent.obtain(e);

        m_TouchDown = true;
    }

    /**
     * Ends any gesture: clears every mode flag on the UI thread, then queues snapping and the
     * solve check on the GL thread.
     */
    public void onTouchUp(MotionEvent e) {
        m_TouchDown = false;

        m_MovingCamera = false;
        m_MovingPolycube = false;
        m_MovingPolycubeZ = false;

        m_RotatingPolycube = false;
        m_RotatingPolycubeVerticalAxis = false;
        m_RotatingPolycubeX = false;
        m_RotatingPolycubeY = false;
        m_RotatingPolycubeZ = false;

        m_ReversePolycubeRotate = false;

        if( m_SelectedPolycube != null ) {
            resetHudPolycubeRotateControls();
        }

        GLSurfaceView glSurfaceView = m_GlView.get();

        if(glSurfaceView == null) {
            return;
        }

        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if( m_SelectedPolycube != null ) {
                    // Snaps the piece onto the table grid, plays the snap sound unless muted, then
                    // refreshes the bounding box that isSolved reads.
                    m_SelectedPolycube.snapAndFitOnTable(m_Table);

                    if (!m_SoundMuted) {
                        m_SoundPool.play(m_Sounds.get(Sound.Snap), 1, 1, 1, 0, 1);
                    }

                    m_SelectedPolycube.prepareForPolyCubesCollisionTest();
                    // once everything is updated, update the global bounding box
                    updateGlobalBoundingBox();

                    // Checked only while unfinished, so a solved game fires the solved sound and
                    // the callback once. The reported time excludes pauses.
                    if( m_GameFinishedAt < 0 && m_Puzzle.isSolved(m_Polycubes, m_Min, m_Max) ) {
                        m_GameFinishedAt = System.currentTimeMillis();

                        if (!m_SoundMuted) {
                            m_SoundPool.play(m_Sounds.get(Sound.Solved), 1, 1, 1, 0, 1);
                        }

                        m_Callback.onGameTimerEnded(m_GameFinishedAt - m_GameStartedAt - m_GamePausedFor);
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the box over all snapped unit cubes: the first cube seeds it and the rest widen it.
     * Example: cubes at (0, 0, 0) and (2, 1, 0) give min (0, 0, 0) and max (3, 2, 1). With no
     * cubes it stays all zero and the empty flag stays true.
     */
    private void updateGlobalBoundingBox() {
        m_Min[0] = m_Min[1] = m_Min[2] = 0;
        m_Max[0] = m_Max[1] = m_Max[2] = 0;
        m_BoundingBoxIsEmpty = true;

        for(PolyCube pc : m_Polycubes) {
            for(UnitCube uc : pc.getAfterSnapGlobalUnitCubes()) {
                if(m_BoundingBoxIsEmpty) {
                    m_BoundingBoxIsEmpty = false;

                    // if min and max are empty start to create them by adding first point
                    m_Min[0] = uc.x;
                    m_Max[0] = uc.x + 1;
                    m_Min[1] = uc.y;
                    m_Max[1] = uc.y + 1;
                    m_Min[2] = uc.z;
                    m_Max[2] = uc.z + 1;
                }
                else {
                    updateBoundingVolume(uc.x, uc.y, uc.z);
                }
            }
        }
    }

    /**
     * Each cube spans [c, c + 1) on every axis, so the max grows to c + 1.
     */
    private void updateBoundingVolume(int x, int y, int z) {
        if (x < m_Min[0]) m_Min[0] = x;
        if(x+1 > m_Max[0]) m_Max[0] = x+1;

        if (y < m_Min[1]) m_Min[1] = y;
        if(y+1 > m_Max[1]) m_Max[1] = y+1;

        if (z < m_Min[2]) m_Min[2] = z;
        if(z+1 > m_Max[2]) m_Max[2] = z+1;
    }

    public void setGameLoopCallback(GameLoopCallback gameLoopCallback) {
        m_Callback = gameLoopCallback;
    }

    /**
     * Read only inside posted UI-thread runnables.
     */
    public void setPolycubeControllerViews(View[] views) {
        m_PolycubeControllerViews = views;
    }

    public void setHudPolycubeRotateViews(ImageView[] views) {
        m_HudPolycubeRotateViews = views;
    }

    /**
     * Passed to renderGhost on every frame.
     */
    private boolean m_ShowSolution;

    public void showSolution(boolean showSolution) {
        m_ShowSolution = showSolution;
    }

    public void rotateGhostZ(float angle){
        m_Puzzle.rotateGhostZ(angle);
    }

    /**
     * With sounds muted, no pool is created and m_SoundMuted stays true, so the play calls are
     * never reached. The pool allows 4 streams on the music stream; each sample loads with
     * priority 1.
     */
    private void initSoundsAndMusic(Context c) {
        m_SoundMuted = PreferenceManager.getDefaultSharedPreferences(c).getBoolean("KEY_SOUNDS_MUTED", false);

        if(!m_SoundMuted) {
            AssetManager am = c.getAssets();

            m_SoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

            try {
                m_Sounds.put(Sound.Snap, m_SoundPool.load(am.openFd("sounds/snap.wav"), 1));
                m_Sounds.put(Sound.Solved, m_SoundPool.load(am.openFd("sounds/solved.wav"), 1));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the pieces, resets the camera and marks the timer as not started, so the next touch
     * starts a new game. The callback is told 0 elapsed ms, and the selection and controls are
     * cleared.
     */
    public void restartGame() {
        initData(); // populate scene with pieces

        // reset camera position
        resetCamera();

        m_GameStartedAt = -1;
        m_GameFinishedAt = -1;
        m_GamePausedAt = -1;

        m_GamePausedFor = 0;

        // populate views with update of pieces state
        m_Callback.onFrameRendered(0);
        m_SelectedPolycube = null;

        hideAllHudPolycubeRotateControls();
        hidePolycubeControllers();
    }
}
