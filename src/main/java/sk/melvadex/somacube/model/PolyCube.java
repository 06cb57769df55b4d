/*
 * Models one puzzle piece built from unit cubes at integer local offsets. It keeps a committed
 * grid position and orientation plus a fractional drag offset and drag rotation, draws each cube
 * with OpenGL ES 2.0, and answers collision and ray-pick queries. GL programs, the texture and
 * shader locations are static, so every instance shares them once initGl has run with a current
 * context. A drag feeds setPositionDelta and setRotationDelta, and snapAndFitOnTable starts two
 * animators that ease the offsets to a grid-aligned target. Each render call then advances the
 * animations and, after an animator ends, folds the target into the committed state and refits to
 * the Table.
 */
package sk.melvadex.somacube.model;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import sk.melvadex.GL.GlUtils;
import sk.melvadex.GL.primitives.Cube;
import sk.melvadex.geometry.Collision;
import sk.melvadex.somacube.Consts;

import toxi.geom.Quaternion;
import toxi.geom.Vec3D;

/**
 * The class listens to its own two animators. The callbacks only raise flags, and the committing
 * work runs later from render through updateAnimations, on whichever thread calls render.
 */
public class PolyCube implements Animator.AnimatorListener {

    /**
     * Holds one texture name, filled by glGenTextures in loadTextures and shared by every
     * instance; getTexture returns it.
     */
    static int[] s_Textures = new int[1];

    /**
     * These locations are looked up in the lit program only, so they are valid only while
     * s_GlslProgramCube is in use; the other two programs query their locations by name at draw
     * time.
     */
    static int s_UniformLocationMatrixMvp;
    static int s_UniformLocationMatrixModelView;
    static int s_UniformLocationMatrixNormal;
    static int s_UniformLocationLight1Pos;
    static int s_UniformLocationTexture;
    static int s_UniformLocationTintColour;

    static int s_AttributeLocationVertexPosition;
    static int s_AttributeLocationNormalPosition;
    static int s_AttributeLocationTexCoord0Position;

    /**
     * Shared 4x4 matrix reused by both global-cell computations; because it is static and
     * rewritten in place, each user locks on it for the whole computation.
     */
    static final float[] s_Scratch = new float[16];
    /**
     * The animators are started and cancelled through posts to this main-looper handler, so they
     * run on the main thread whichever thread calls snapAndFitOnTable.
     */
    private static Handler s_Handler = new Handler(Looper.getMainLooper());

    private static Quaternion s_ScratchQuaternion = new Quaternion();

    /**
     * Program names stay 0 until loadShaders succeeds; initGl tests the lit one to decide whether
     * anything must be (re)loaded.
     */
    static int s_GlslProgramCube = 0;
    static int s_GlslProgramCubeNoLights = 0;
    static int s_GlslProgramCubePicking = 0;

    /**
     * Local bounding box of the cube offsets, with the max bound exclusive (offset + 1). It starts
     * inverted at 1000 / -1000 so the first addCube overwrites both ends.
     */
    int[] m_Min = new int[3];
    int[] m_Max = new int[3];
    /**
     * Committed integer grid position. Every transform translates by its negation, so world
     * placement is -m_Position.
     */
    int[] m_Position = new int[3];
    /**
     * Fractional drag offset added back after negating m_Position, so the shown position is
     * m_Position - m_PositionDelta on each axis; only the first three entries are used here.
     */
    float[] m_PositionDelta = new float[4];

    /**
     * Transform from committed position and rotation (including the rotation delta, excluding the
     * position delta), inverted by rayIntersectionPoint to bring rays into local cube space.
     */
    float[] m_ModelMatrix = new float[16];
    float[] m_NormalMatrix = new float[16];

    /**
     * Per-cube scratch results, rewritten for every cube inside render before being uploaded.
     */
    float[] m_MvpMatrix = new float[16];
    float[] m_MvMatrix = new float[16];

    /**
     * Polycube-level transforms: view, then translation, rotation and the half-unit centring
     * shift.
     */
    float[] m_PolycubeMvpMatrix = new float[16];
    float[] m_PolycubeMatrixModelView = new float[16];

    /**
     * Per-cube translation by its local offset, reset to identity for each cube.
     */
    float[] m_SingleCubeMatrix = new float[16];


    /**
     * Keys are the local integer offsets of the unit cubes; render and the collision code iterate
     * only the key set.
     */
    Map<UnitCube, Cube> m_Cubes = new HashMap<>(4);
    /**
     * Set by checkIntersectionWithPolycube and cleared after a snap commits; it picks the
     * red-style tint in render and makes snapAndFitOnTable return the piece instead of snapping
     * forward.
     */
    boolean m_IsIntersecting;

    /**
     * Grid cells occupied under the committed position and current rotation, rebuilt by
     * updateGlobalCubesPositions whenever position or orientation is committed.
     */
    Set<UnitCube> m_GlobalCoordUnitCubes = new HashSet<>(4);
    /**
     * Grid cells the piece would occupy where it is being dragged, with snapped rotation and
     * lifted to z >= 0; empty means no drag test is prepared, and getAfterSnapGlobalUnitCubes then
     * falls back to the committed cells.
     */
    Set<UnitCube> m_GlobalCoordCollisionUnitCubes = new HashSet<>(4);

    /**
     * Chooses the selected tint in render when the piece is not intersecting.
     */
    boolean m_IsSelected;
    String m_Name;

    /**
     * Committed orientation; the drawn rotation is always this multiplied by the delta below.
     */
    Quaternion m_OrientationQuaternion;
    /**
     * In-progress rotation applied on top of the committed orientation; reset to a near-identity
     * quaternion after a snap commits.
     */
    private Quaternion m_OrientationQuaternionDelta;

    /**
     * Both animators run 0 to 1 over 50 ms, and their animated value is used directly as
     * interpolation progress.
     */
    ValueAnimator m_PositionAnimator;
    ValueAnimator m_OrientationAnimator;

    /**
     * Start is the fractional shown position; destination is the integer target, which is set to
     * -10000 after a commit.
     */
    float[] m_AnimatePositionStart = new float[3];
    int[] m_AnimatePositionDestination = new int[3];

    /**
     * Start and destination are rotation deltas relative to the committed orientation, not
     * absolute orientations.
     */
    Quaternion m_AnimateOrientationStart = new Quaternion(0, 0, 0, 0);
    Quaternion m_AnimateOrientationDestination = new Quaternion(0, 0, 0, 0);

    /**
     * Raised by the animator callbacks and consumed, once each, by updateAnimations during render.
     */
    boolean m_DoFinalPositionSnap;
    boolean m_DoFinalOrientationSnap;

    /**
     * Stored by snapAndFitOnTable and needed by both after-snap commits, so a snap must have been
     * requested before either commit runs.
     */
    Table m_Table;

    /**
     * Builds an empty piece with no GL work; cubes are added afterwards with addCube.
     */
    public PolyCube(Context context, String name) {
        m_Name = name;
        m_IsSelected = false;

        // The inverted sentinel bounds let the first cube set both min and max.
        m_Min[2] = m_Min[1] = m_Min[0] = 1000;
        m_Max[2] = m_Max[1] = m_Max[0] = -1000;
        m_Position[2] = m_Position[1] = m_Position[0] = 0;
        m_PositionDelta[2] = m_PositionDelta[1] = m_PositionDelta[0] = 0f;

        // some random axis of rotation around z, 0 rotation
        m_OrientationQuaternion = Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), 0.00001f);
        // A tiny angle about z yields a quaternion that is effectively the identity; the same
        // construction is used wherever a rotation delta is reset.
        m_OrientationQuaternionDelta = Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), 0.00001f);
        // Must follow the quaternion setup because updateModelMatrix multiplies both quaternions.
        updateModelMatrix();

        // Registering this object as listener routes end and cancel events into the final-snap
        // flags.
        m_PositionAnimator = ValueAnimator.ofFloat(0, 1);
        m_PositionAnimator.setDuration(50);
        m_PositionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        m_PositionAnimator.addListener(this);

        m_OrientationAnimator = ValueAnimator.ofFloat(0, 1);
        m_OrientationAnimator.setDuration(50);
        m_OrientationAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        m_OrientationAnimator.addListener(this);

        m_DoFinalPositionSnap = false;
        m_DoFinalOrientationSnap = false;
    }

    /**
     * Call with a current GL context. glIsProgram is false for a name that does not exist in the
     * current context, so a recreated context reloads shaders and texture while repeated calls
     * otherwise do nothing.
     */
    public static void initGl(Context context) {

        // Only the lit program is checked, and the texture is reloaded together with the shaders.
        if(!GLES20.glIsProgram(s_GlslProgramCube)) {
            loadShaders(context);
            loadTextures(context);
        }
    }
    /**
     * Returns 0 until loadTextures has generated a texture.
     */
    public static int getTexture() {
        return s_Textures[0];
    }

    /**
     * Decodes the wood asset and uploads it as a repeating, mipmapped texture. On an IOException
     * or OutOfMemoryError the stack trace is printed and the method returns, possibly without a
     * texture name.
     */
    private static void loadTextures(Context context) {
        InputStream stream = null;
        Bitmap bitmap = null;
        try {
            stream = context.getAssets().open("textures/wood_01.jpg");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inDensity = DisplayMetrics.DENSITY_XHIGH;

            // ARGB_8888 gives four bytes per pixel, matching the GL_RGBA upload below.
            bitmap = BitmapFactory.decodeStream(stream, null, options);

            // Generates and binds the texture before setting parameters, since glTexParameteri
            // acts on the bound texture.
            GLES20.glGenTextures(1, s_Textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, s_Textures[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // This mipmapped minification filter needs the full mip chain, which glGenerateMipmap
            // builds after level 0 is uploaded.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            // Uploads the bitmap as level 0 of the bound texture.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap, 0);
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            GlUtils.checkGlError("create polycube texture");

            // The stream is closed only on the success path.
            stream.close();
        } catch (IOException | OutOfMemoryError e) {
            // Failures are only printed, and the static texture name keeps whatever value it had.
            e.printStackTrace();
        } finally {
            // GL keeps its own copy after texImage2D, so the bitmap is recycled even when the
            // upload succeeded.
            if(bitmap != null)
                bitmap.recycle();
        }
    }

    /**
     * Builds three programs: lit, unlit (same vertex shader, different fragment shader) and
     * picking. Locations are cached only for the lit program; an IOException at any step prints
     * its trace and skips the remaining loads.
     */
    public static void loadShaders(Context context) {
        try {
            InputStream vertexInputStream = context.getAssets().open("shaders/cube.vsh");
            InputStream fragmentInputStream = context.getAssets().open("shaders/cube.fsh");

            // Both streams are consumed by loadGlslProgram before being closed here.
            s_GlslProgramCube = GlUtils.loadGlslProgram(vertexInputStream, fragmentInputStream);
            vertexInputStream.close();
            fragmentInputStream.close();

            // Names here must match the lit shader sources; a missing name yields location -1.
            s_UniformLocationMatrixMvp = GLES20.glGetUniformLocation(s_GlslProgramCube, "u_MatrixMVP");
            s_UniformLocationMatrixModelView = GLES20.glGetUniformLocation(s_GlslProgramCube, "u_MatrixMV");
            s_UniformLocationMatrixNormal = GLES20.glGetUniformLocation(s_GlslProgramCube, "u_MatrixNormal");
            s_AttributeLocationVertexPosition = GLES20.glGetAttribLocation(s_GlslProgramCube, "a_Position");
            s_AttributeLocationNormalPosition = GLES20.glGetAttribLocation(s_GlslProgramCube, "a_Normal");
            s_AttributeLocationTexCoord0Position = GLES20.glGetAttribLocation(s_GlslProgramCube, "a_TexCoord0");
            s_UniformLocationLight1Pos = GLES20.glGetUniformLocation(s_GlslProgramCube, "u_Light1Pos");
            s_UniformLocationTexture = GLES20.glGetUniformLocation(s_GlslProgramCube, "u_Texture");
            s_UniformLocationTintColour = GLES20.glGetUniformLocation(s_GlslProgramCube, "u_TintColour");

            // cube without lights
            vertexInputStream = context.getAssets().open("shaders/cube.vsh");
            // The unlit program reuses cube.vsh, so both share attribute and matrix uniform names.
            fragmentInputStream = context.getAssets().open("shaders/cube_no_lights.fsh");

            s_GlslProgramCubeNoLights = GlUtils.loadGlslProgram(vertexInputStream, fragmentInputStream);
            vertexInputStream.close();
            fragmentInputStream.close();

            // picking shader
            vertexInputStream = context.getAssets().open("shaders/cube_picking.vsh");
            // The picking program takes only a position attribute, a colour and an MVP matrix.
            fragmentInputStream = context.getAssets().open("shaders/cube_picking.fsh");

            s_GlslProgramCubePicking = GlUtils.loadGlslProgram(vertexInputStream, fragmentInputStream);
            vertexInputStream.close();
            fragmentInputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Coordinates are local offsets in unit steps. The bounding box grows and the committed global
     * cells are rebuilt, while the drag collision set is left as it is.
     */
    public void addCube(int x, int y, int z) {

        Cube cube = new Cube();
        m_Cubes.put(new UnitCube(x, y, z), cube);
        // Keeps m_Min/m_Max in step with the key set, because rayIntersectionPoint uses them for
        // its coarse box.
        updateBoundingVolume(x, y, z);
        updateGlobalCubesPositions();
    }

    /**
     * Grows the box per axis. For example, cubes at x = 0 and x = 2 give m_Min[0] = 0 and m_Max[0]
     * = 3, since the max is exclusive.
     */
    private void updateBoundingVolume(int x, int y, int z) {
        // X
        if(x < m_Min[0]) m_Min[0] = x;
        // x + 1 is the far face of the cube that starts at x.
        if(x + 1 > m_Max[0]) m_Max[0] = x + 1;

        // Y
        if(y < m_Min[1]) m_Min[1] = y;
        if(y + 1 > m_Max[1]) m_Max[1] = y + 1;

        // Z
        if(z < m_Min[2]) m_Min[2] = z;
        if(z + 1 > m_Max[2]) m_Max[2] = z + 1;
    }

    /**
     * Shifts the committed grid position by whole cells, then refreshes the global cells and model
     * matrix. Because transforms use -m_Position, a positive step moves the piece toward negative
     * world coordinates.
     */
    public void move(int x, int y, int z) {
        m_Position[0] += x;
        m_Position[1] += y;
        m_Position[2] += z;
        updateGlobalCubesPositions();
        updateModelMatrix();
    }

    /**
     * Proposes a new drag offset while letting the Table veto each axis. The current cell is
     * m_Position minus the rounded delta; the Table adjusts a copy of it for the proposed offset,
     * and each axis whose cell was left unchanged accepts the new offset while a changed axis
     * keeps its previous delta.
     */
    public void setPositionDelta(Table table, float x, float y, float z) {
        // Rounding gives the grid cell now shown: position x = 3 with delta 1.6 rounds to 2, so
        // the old cell x is 1.
        int oldPositionX = m_Position[0] - Math.round(m_PositionDelta[0]);
        int oldPositionY = m_Position[1] - Math.round(m_PositionDelta[1]);
        int oldPositionZ = m_Position[2] - Math.round(m_PositionDelta[2]);

        // A copy is passed so the Table's adjustment cannot touch m_Position.
        int[] fittedPosition = new int[3];
        fittedPosition[0] = oldPositionX;
        fittedPosition[1] = oldPositionY;
        fittedPosition[2] = oldPositionZ;
        // The Table is given the committed global cells and the raw proposed offset; only its
        // changes to fittedPosition are read back.
        table.adjustPolycubesPositionToFit(fittedPosition, m_GlobalCoordUnitCubes, new float[]{x, y, z});

        // adjust if needed
        if(fittedPosition[0] == oldPositionX) m_PositionDelta[0] = x;
        if(fittedPosition[1] == oldPositionY) m_PositionDelta[1] = y;
        if(fittedPosition[2] == oldPositionZ) m_PositionDelta[2] = z;
    }

    /**
     * If the polycube is intersecting, it animates back to its last position and orientation,
     * otherwise it snaps to the nearest grid position and axis aligned orientation.
     */
    public void snapAndFitOnTable(Table table) {
        // table is needed to fit the polycube after snapping
        m_Table = table;

        // Animators still running are cancelled by posts to the main handler. Posts run in order,
        // so each cancel happens before the start posted at the end of this method, and the cancel
        // callbacks may raise final-snap flags for the interrupted run.
        if (m_PositionAnimator.isRunning()) {
            s_Handler.post(new Runnable() {
                @Override
                public void run() {
                    m_PositionAnimator.cancel();
                }
            });
        }
        if (m_OrientationAnimator.isRunning()) {
            s_Handler.post(new Runnable() {
                @Override
                public void run() {
                    m_OrientationAnimator.cancel();
                }
            });
        }

        // position
        m_AnimatePositionStart[0] = m_Position[0] - m_PositionDelta[0];
        // Start is the fractional shown position, m_Position - delta: position 3 with delta 0.6
        // starts at 2.4.
        m_AnimatePositionStart[1] = m_Position[1] - m_PositionDelta[1];
        m_AnimatePositionStart[2] = m_Position[2] - m_PositionDelta[2];
        // When intersecting, the target is the committed cell, which undoes the drag. Otherwise it
        // is the nearest cell: start 2.4 targets 3 - round(0.6) = 2.
        if(m_IsIntersecting) {
            m_AnimatePositionDestination[0] = m_Position[0];
            m_AnimatePositionDestination[1] = m_Position[1];
            m_AnimatePositionDestination[2] = m_Position[2];
        } else {
            m_AnimatePositionDestination[0] = m_Position[0] - Math.round(m_PositionDelta[0]);
            m_AnimatePositionDestination[1] = m_Position[1] - Math.round(m_PositionDelta[1]);
            m_AnimatePositionDestination[2] = m_Position[2] - Math.round(m_PositionDelta[2]);
        }

        // orientation
        m_AnimateOrientationStart = new Quaternion(m_OrientationQuaternionDelta);

        // when intersecting, return to the original orientation
        if(m_IsIntersecting) {
            // Returning to the near-identity delta restores the committed orientation.
            m_AnimateOrientationDestination = Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), 0.00001f);
        } else {
            // Otherwise the rotation delta snaps to the nearest axis-aligned orientation.
            m_AnimateOrientationDestination = snapQuaternionToAxis(m_AnimateOrientationStart);
        }


        // Both animators are started on the main looper; render reads their values and updates the
        // shown offsets.
        s_Handler.post(new Runnable() {
            @Override
            public void run() {
                m_PositionAnimator.start();
                m_OrientationAnimator.start();
            }
        });

    }

    /**
     * Picks the candidate with the largest squared dot product, so q and -q count as the same
     * rotation. The error is 1 - dot^2: 0 for an identical rotation, 1 for an orthogonal one, and
     * dot 0.9 gives 0.19.
     */
    private Quaternion snapQuaternionToAxis(Quaternion fromQuaternion) {
        Quaternion[] axisAlignedQuaternions = Consts.QUATERNIONS_AXIS_ALIGNED_ORIENTATIONS;

        // find the closest one
        Quaternion closestQuaternion = null;
        // The starting value is above any error unit quaternions can give, so a non-empty
        // candidate list always yields a result; an empty one returns null.
        float minError = 180f;

        for(Quaternion q : axisAlignedQuaternions) {
            float dot = fromQuaternion.dot(q);
            // Squaring the dot removes the sign ambiguity between q and -q.
            float error = 1 - dot * dot;
            if(error < minError) {
                minError = error;
                closestQuaternion = q;
            }
        }

        return closestQuaternion;
    }

    /**
     * A negative pickingIndex draws normally; zero or more draws in the picking colour encoded from
     * that index. Below -1 the polycube translation is skipped and only rotation and centring are
     * applied.
     */
    public void render(float[] projectionMatrix, float[] viewMatrix, float[] lightPositions, int pointLightsCount, int pickingIndex) {

        // Non-negative indices go to the picking program, which writes only an encoded colour;
        // negative ones draw textured.
        if (pickingIndex < 0) {
            // With no lights the unlit program is used, and its locations are fetched by name
            // every frame; no tint uniform is set on this path.
            if(lightPositions == null || pointLightsCount <= 0) {
                GLES20.glUseProgram(s_GlslProgramCubeNoLights);

                int a_position = GLES20.glGetAttribLocation(s_GlslProgramCubeNoLights, "a_Position");
                int a_normal = GLES20.glGetAttribLocation(s_GlslProgramCubeNoLights, "a_Normal");
                int a_texCoord = GLES20.glGetAttribLocation(s_GlslProgramCubeNoLights, "a_TexCoord0");

                GLES20.glEnableVertexAttribArray(a_position);
                GLES20.glEnableVertexAttribArray(a_normal);
                GLES20.glEnableVertexAttribArray(a_texCoord);

                GLES20.glUniform1i(GLES20.glGetUniformLocation(s_GlslProgramCubeNoLights, "u_Texture"), 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, s_Textures[0]);
            } else {
                // glUniform4fv with count pointLightsCount reads 4 * pointLightsCount floats from
                // lightPositions, so the array must be at least that long.
                GLES20.glUseProgram(s_GlslProgramCube);

                // set light pos coords
                GLES20.glUniform4fv(s_UniformLocationLight1Pos, pointLightsCount, lightPositions, 0);

                GLES20.glEnableVertexAttribArray(s_AttributeLocationVertexPosition);
                GLES20.glEnableVertexAttribArray(s_AttributeLocationNormalPosition);
                GLES20.glEnableVertexAttribArray(s_AttributeLocationTexCoord0Position);

                GLES20.glUniform1i(s_UniformLocationTexture, 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, s_Textures[0]);

                // Tint priority is intersecting, then selected, then plain white.
                if (m_IsIntersecting) {
                    // polycube is intersecting with another
                    GLES20.glUniform4fv(s_UniformLocationTintColour, 1, Consts.TINT_COLOUR_POLYCUBE_INTERSECTING, 0);
                } else if (m_IsSelected) {
                    // polycube is selected
                    GLES20.glUniform4fv(s_UniformLocationTintColour, 1, Consts.TINT_COLOUR_POLYCUBE_SELECTED, 0);
                } else {
                    // no intersecting => white color
                    GLES20.glUniform4f(s_UniformLocationTintColour, 1.0f, 1.0f, 1.0f, 1.0f);
                }
            }

            GlUtils.checkGlError("1");
            GlUtils.checkGlError("bind light");
        } else {
            // The picking path enables only the position attribute, because the picking shader
            // needs nothing else.
            GLES20.glUseProgram(s_GlslProgramCubePicking);
            GlUtils.checkGlError("1");

            int positionAttribute = GLES20.glGetAttribLocation(s_GlslProgramCubePicking, "a_Position");
            GLES20.glEnableVertexAttribArray(positionAttribute);

            // encode index to rgba values, using depth
            float[] encodedColor = GlUtils.encodeNumberToRgbaValuesWithDepth(pickingIndex);

            // Near and far planes of 1 and 100 are passed to the picking shader together with the
            // colour encoded from the index.
            GLES20.glUniform4fv(GLES20.glGetUniformLocation(s_GlslProgramCubePicking, "u_Color"), 1, encodedColor, 0);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(s_GlslProgramCubePicking, "u_NearPlane"), 1.0f);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(s_GlslProgramCubePicking, "u_FarPlane"), 100.0f);
            GlUtils.checkGlError("2");
        }

        // Binds the shared cube vertex buffer; every attribute offset set in renderCube is a byte
        // offset into it.
        Cube.bindVbo();
        GlUtils.checkGlError("3");

        // Every index above -2 (all picking indices and -1) includes the translation. translateM
        // and rotateM post-multiply, so a vertex is centred by -0.5 first, then rotated, then
        // moved by -position + delta, giving view * T * R * T(-0.5).
        if(pickingIndex > -2) {
            // polycube rotation
            float[] aaRotation = m_OrientationQuaternion.multiply(m_OrientationQuaternionDelta).toAxisAngle();

            // polycube model view matrix
            System.arraycopy(viewMatrix, 0, m_PolycubeMatrixModelView, 0, 16);

            // position
            Matrix.translateM(m_PolycubeMatrixModelView, 0, -m_Position[0] + m_PositionDelta[0], -m_Position[1] + m_PositionDelta[1], -m_Position[2] + m_PositionDelta[2]);

            // rotate
            Matrix.rotateM(m_PolycubeMatrixModelView, 0, -((float)Math.toDegrees(aaRotation[0])), aaRotation[1], aaRotation[2], aaRotation[3]);

            // center
            Matrix.translateM(m_PolycubeMatrixModelView, 0, -0.5f, -0.5f, -0.5f);

            // The angle from toAxisAngle is in radians and is converted to degrees for rotateM.
            Matrix.multiplyMM(m_PolycubeMvpMatrix, 0, projectionMatrix, 0, m_PolycubeMatrixModelView, 0);
        } else {
            // polycube rotation
            float[] aaRotation = m_OrientationQuaternion.multiply(m_OrientationQuaternionDelta).toAxisAngle();

            // polycube model view matrix
            System.arraycopy(viewMatrix, 0, m_PolycubeMatrixModelView, 0, 16);

            // rotate
            Matrix.rotateM(m_PolycubeMatrixModelView, 0, -((float)Math.toDegrees(aaRotation[0])), aaRotation[1], aaRotation[2], aaRotation[3]);

            // center
            Matrix.translateM(m_PolycubeMatrixModelView, 0, -0.5f, -0.5f, -0.5f);

            Matrix.multiplyMM(m_PolycubeMvpMatrix, 0, projectionMatrix, 0, m_PolycubeMatrixModelView, 0);
        }



        // all cubes have same rotation
        for (UnitCube cubeObject : m_Cubes.keySet()) {
            // Each cube is placed at its integer local offset, so neighbours sit exactly one unit
            // apart before the shared rotation.
            Matrix.setIdentityM(m_SingleCubeMatrix, 0);
            // position start from origin where 1.0f is next to each other
            Matrix.translateM(m_SingleCubeMatrix, 0, cubeObject.x, cubeObject.y, cubeObject.z);

            // MV = polycube model-view * cube translation, and MVP = projection * MV; both are
            // uploaded per cube.
            Matrix.multiplyMM(m_MvMatrix, 0, m_PolycubeMatrixModelView, 0, m_SingleCubeMatrix, 0);
            Matrix.multiplyMM(m_MvpMatrix, 0, projectionMatrix, 0, m_MvMatrix, 0);

            // The matching program is already bound above; renderCube only sets matrices and
            // attribute pointers.
            renderCube(m_MvpMatrix, m_MvMatrix, lightPositions, pointLightsCount, pickingIndex);
            GlUtils.checkGlError("4");
        }

        // unbind vbo
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Animations advance after the draw, so offsets computed here appear in the next frame.
        // render therefore drives the snap animation, and it stalls if render stops being called.
        updateAnimations();
    }

    /**
     * Converts animator progress into offsets and commits finished snaps. The position delta is
     * set so that shown = start + (destination - start) * progress.
     */
    private void updateAnimations() {
        if (m_PositionAnimator.isRunning()) {
            float progress = (float) m_PositionAnimator.getAnimatedValue();
            // Trace with position 3, start 2.4, destination 2: progress 0 gives delta 0.6 (shown
            // 2.4), progress 1 gives delta 1 (shown 2).
            m_PositionDelta[0] = (m_Position[0] - m_AnimatePositionStart[0]) - (m_AnimatePositionDestination[0] - m_AnimatePositionStart[0]) * progress;
            m_PositionDelta[1] = (m_Position[1] - m_AnimatePositionStart[1]) - (m_AnimatePositionDestination[1] - m_AnimatePositionStart[1]) * progress;
            m_PositionDelta[2] = (m_Position[2] - m_AnimatePositionStart[2]) - (m_AnimatePositionDestination[2] - m_AnimatePositionStart[2]) * progress;
        }

        if (m_OrientationAnimator.isRunning()) {
            float progress = (float) m_OrientationAnimator.getAnimatedValue();
            // Interpolates between the start and destination deltas and renormalises so the
            // axis-angle conversion gets a unit quaternion.
            m_OrientationQuaternionDelta = m_AnimateOrientationStart.interpolateTo(m_AnimateOrientationDestination, progress).normalize();
        }

        // Each flag is cleared before its commit runs, so a commit happens once per raise;
        // position commits before orientation when both are raised.
        if (m_DoFinalPositionSnap) {
            m_DoFinalPositionSnap = false;
            afterPositionSnapEnded();
        }

        if (m_DoFinalOrientationSnap) {
            m_DoFinalOrientationSnap = false;
            afterOrientationSnapEnded();
        }
    }

    /**
     * Polycube model matrix (used for ray picking)
     */
    private void updateModelMatrix() {
        // Built from the committed position without the drag offset, but with the rotation delta
        // included.
        Matrix.setIdentityM(m_ModelMatrix, 0);

        // position
        Matrix.translateM(m_ModelMatrix, 0, -m_Position[0], -m_Position[1], -m_Position[2]);

        // rotate
        float[] aaRotation = m_OrientationQuaternion.multiply(m_OrientationQuaternionDelta).toAxisAngle();
        // The axis-angle conversion and the negated degrees match the rotation used in render.
        Matrix.rotateM(m_ModelMatrix, 0, -((float)Math.toDegrees(aaRotation[0])), aaRotation[1], aaRotation[2], aaRotation[3]);

        // unit cube centering, it should be placed in middle
        Matrix.translateM(m_ModelMatrix, 0, -0.5f, -0.5f, -0.5f);
    }

    /**
     * Sets per-cube matrices, then draws the six faces. The model-view is also sent as the normal
     * matrix; the transforms here are only translations and rotations.
     */
    private void renderCube(float[] mvpMatrix, float[] mvMatrix, float[] lightPositions, int pointLightsCount, int pickingIndex) {

        if (pickingIndex < 0) {
            if (lightPositions == null || pointLightsCount <= 0) {
                int uniformLocationMatrixModelViewNoLights = GLES20.glGetUniformLocation(s_GlslProgramCubeNoLights, "u_MatrixMV");
                int uniformLocationMatrixMVPNoLights = GLES20.glGetUniformLocation(s_GlslProgramCubeNoLights, "u_MatrixMVP");
                int uniformLocationMatrixNormalNoLights = GLES20.glGetUniformLocation(s_GlslProgramCubeNoLights, "u_MatrixNormal");

                GLES20.glUniformMatrix4fv(uniformLocationMatrixModelViewNoLights, 1, false, mvMatrix, 0);
                GLES20.glUniformMatrix4fv(uniformLocationMatrixMVPNoLights, 1, false, mvpMatrix, 0);
                // The upper 3x3 holds only rotation, so it transforms normals the same way as
                // directions.
                GLES20.glUniformMatrix4fv(uniformLocationMatrixNormalNoLights, 1, false, mvMatrix, 0); // normal matrix uses modelview
            } else {
                GLES20.glUniformMatrix4fv(s_UniformLocationMatrixModelView, 1, false, mvMatrix, 0);
                GLES20.glUniformMatrix4fv(s_UniformLocationMatrixMvp, 1, false, mvpMatrix, 0);
                GLES20.glUniformMatrix4fv(s_UniformLocationMatrixNormal, 1, false, mvMatrix, 0);
            }
        } else {
            // The picking shader names its matrix uniform MVP.
            int uniformLocationMatrixMvpPicking = GLES20.glGetUniformLocation(s_GlslProgramCubePicking, "MVP");
            GLES20.glUniformMatrix4fv(uniformLocationMatrixMvpPicking, 1, false, mvpMatrix, 0);
        }

        // 6 faces, 4 vertices each, 8 floats (32 bytes) per vertex
        for(int i = 0; i < 6; i++) {
            // Pointers are reset per face because each face starts 128 bytes (4 vertices * 32
            // bytes) further into the buffer; face 2 reads position at 256, normal at 268 and
            // texcoord at 280.
            if (pickingIndex < 0) {
                if(lightPositions == null || pointLightsCount <= 0) {
                    int a_position = GLES20.glGetAttribLocation(s_GlslProgramCubeNoLights, "a_Position");
                    int a_normal = GLES20.glGetAttribLocation(s_GlslProgramCubeNoLights, "a_Normal");
                    int a_texCoord = GLES20.glGetAttribLocation(s_GlslProgramCubeNoLights, "a_TexCoord0");

                    GLES20.glVertexAttribPointer(a_position, 3, GLES20.GL_FLOAT, false, 32, 0 + i * 4 * 32);
                    GLES20.glVertexAttribPointer(a_normal, 3, GLES20.GL_FLOAT, false, 32, 12 + i * 4 * 32);
                    GLES20.glVertexAttribPointer(a_texCoord, 2, GLES20.GL_FLOAT, false, 32, 24 + i * 4 * 32);
                } else {
                    // Pass in the position information
                    GLES20.glVertexAttribPointer(s_AttributeLocationVertexPosition, 3, GLES20.GL_FLOAT, false, 32, 0 + i * 4 * 32);

                    // Pass in the normal information
                    GLES20.glVertexAttribPointer(s_AttributeLocationNormalPosition, 3, GLES20.GL_FLOAT, false, 32, 12 + i * 4 * 32);

                    // Pass in the texture coordinate information
                    GLES20.glVertexAttribPointer(s_AttributeLocationTexCoord0Position, 2, GLES20.GL_FLOAT, false, 32, 24 + i * 4 * 32);
                }
            } else {
                int positionAttribute = GLES20.glGetAttribLocation(s_GlslProgramCubePicking, "a_Position");

                // Pass in the position information
                GLES20.glVertexAttribPointer(positionAttribute, 3, GLES20.GL_FLOAT, false, 32, 0 + i * 4 * 32);
            }

            // Four vertices as a triangle strip draw two triangles, one face.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }

    /**
     * Because there is translation before rotation in world of cubes, we need to transform each cube coordinate
     */
    public void prepareForPolyCubesCollisionTest() {

        // Builds the drag collision set as T(-position + delta) * R_snapped applied to each local
        // offset, so it reflects where the piece would land if snapped now. The lock guards the
        // shared scratch matrix.
        synchronized (s_Scratch) {
            // Reset the scratch pad
            Matrix.setIdentityM(s_Scratch, 0);

            // With w set to 1, multiplyMV applies the translation part of the matrix.
            float[] resultCube = new float[4];
            resultCube[3] = 1; // homogeneous w coordinate

            // Unlike updateGlobalCubesPositions, this includes the drag offset.
            Matrix.translateM(s_Scratch, 0, -m_Position[0] + m_PositionDelta[0], -m_Position[1] + m_PositionDelta[1], -m_Position[2] + m_PositionDelta[2]);

            // snap to closest axis aligned rotation
            float[] aaRotation = snapQuaternionToAxis(m_OrientationQuaternion.multiply(m_OrientationQuaternionDelta)).toAxisAngle();
            Matrix.rotateM(s_Scratch, 0, -((float)Math.toDegrees(aaRotation[0])), aaRotation[1], aaRotation[2], aaRotation[3]);


            // minZ starts at 0, so only negative z triggers the lift.
            int minZ = 0;
            m_GlobalCoordCollisionUnitCubes.clear();
            for (UnitCube cubeObject : m_Cubes.keySet()) {
                resultCube[0] = cubeObject.x;
                resultCube[1] = cubeObject.y;
                resultCube[2] = cubeObject.z;

                Matrix.multiplyMV(resultCube, 0, s_Scratch, 0, resultCube, 0);


                // Rounding snaps floating-point rotation results to integer cells, for example
                // 0.9999 to 1.
                UnitCube unitCube = new UnitCube(Math.round(resultCube[0]), Math.round(resultCube[1]), Math.round(resultCube[2]));
                if(unitCube.z < minZ) minZ = unitCube.z;
                m_GlobalCoordCollisionUnitCubes.add(unitCube);
            }

            // move polycube above zero z coordinate, because we might have polycubes below zero
            if(minZ < 0) {
                // Lifts the whole set so its lowest cell sits at z = 0; a lowest z of -2 adds 2 to
                // every cell.
                for (UnitCube unitCube : m_GlobalCoordCollisionUnitCubes) {
                    unitCube.z -= minZ;
                }
            }
        }
    }

    /**
     * Compares this piece's drag collision set with the other piece's snapped-or-committed cells,
     * pairwise, and stops at the first hit. The result is also stored in m_IsIntersecting, and
     * prepareForPolyCubesCollisionTest must run first, otherwise the own set is empty and the
     * answer is false.
     */
    public boolean checkIntersectionWithPolycube(PolyCube collisionPolycube) {
        // try collision against other polycubes after snap and fit
        Set<UnitCube> otherCollisionPolycubeUnitCubes = collisionPolycube.getAfterSnapGlobalUnitCubes();

        // nothing to test against => not colliding
        if(otherCollisionPolycubeUnitCubes == null) {
            m_IsIntersecting = false;
            return false;
        }

        // Cost is the product of the two cell counts, which is small for pieces of a few cubes.
        for(UnitCube myUnitCube : m_GlobalCoordCollisionUnitCubes) {
            for(UnitCube anotherUnitCube : otherCollisionPolycubeUnitCubes) {
                if(myUnitCube.intersects(anotherUnitCube)) {
                    m_IsIntersecting = true;
                    return true;
                }
            }
        }

        m_IsIntersecting = false;
        return false;
    }

    /**
     * May return null which means no intersections otherwise returns point of intersection
     */
    public float[] rayIntersectionPoint(float[] projectionMatrix, float[] viewMatrix, float[] origin, float[] farPoint) {
        // Get ray AABB
        float[] normalizedDirectVec = new float[] {
                farPoint[0] - origin[0],
                farPoint[1] - origin[1],
                farPoint[2] - origin[2],
                0.0f
        };

        // Works in local cube space: the inverse model matrix maps the ray into it, a coarse
        // padded box rejects misses, and the nearest per-cube hit is mapped back to world space.
        float[] invertedTransformMatrix = new float[16];
        float[] transformedNormalizedDirectVec = new float[4];
        float[] transformedOriginVec = new float[4];

        // The direction has w = 0 so only rotation applies; origin is read as four floats and must
        // carry its own w, normally 1.
        Matrix.invertM(invertedTransformMatrix, 0, m_ModelMatrix, 0);
        Matrix.multiplyMV(transformedNormalizedDirectVec, 0, invertedTransformMatrix, 0, normalizedDirectVec, 0);
        Matrix.multiplyMV(transformedOriginVec, 0, invertedTransformMatrix, 0, origin, 0);


        // AABB bounds (from an axis aligned origin)
        float[] polycubeAABB = new float[6];
        // The bounding box padded by 0.2 on each side serves as a cheap rejection before testing
        // single cubes.
        polycubeAABB[0] = m_Min[0] - 0.2f;
        polycubeAABB[1] = m_Max[0] + 0.2f;
        polycubeAABB[2] = m_Min[1] - 0.2f;
        polycubeAABB[3] = m_Max[1] + 0.2f;
        polycubeAABB[4] = m_Min[2] - 0.2f;
        polycubeAABB[5] = m_Max[2] + 0.2f;

        // A non-null result doubles as the output buffer: if no single cube is hit, this coarse
        // box hit is what gets returned.
        float[] intersectionNearestPoint = Collision.intersectRayAABB(transformedOriginVec, transformedNormalizedDirectVec, polycubeAABB);
        // Scratch point reused for each candidate's world position.
        float[] testResultIntersectionNearestPoint = new float[]{100000, 100000, 100000, 1};
        // we hit/intersect polycube AABB
        if(intersectionNearestPoint != null) {

            // Hits farther than 10000 units from the origin are never chosen.
            float minDistanceToCube = 10000;

            // intersect with all cubes and return the closest intersection coordinate
            for(UnitCube unitCube : m_Cubes.keySet()) {
                // construct temporary AABB
                polycubeAABB[0] = unitCube.x - 0.5f; // unit cube
                // The per-cube test box spans 0.5 on each side of the cube's offset.
                polycubeAABB[1] = unitCube.x + 0.5f;

                polycubeAABB[2] = unitCube.y - 0.5f;
                polycubeAABB[3] = unitCube.y + 0.5f;

                polycubeAABB[4] = unitCube.z - 0.5f;
                polycubeAABB[5] = unitCube.z + 0.5f;

                float[] cubeIntersectionPoint = Collision.intersectRayAABB(transformedOriginVec, transformedNormalizedDirectVec, polycubeAABB);

                // check every cube and find global closest cube which hits the ray
                if(cubeIntersectionPoint != null) {

                    // Distances are measured in world space, since origin is a world-space point.
                    Matrix.multiplyMV(testResultIntersectionNearestPoint, 0, m_ModelMatrix, 0, cubeIntersectionPoint, 0);
                    float distanceToCube = Collision.distance(origin, testResultIntersectionNearestPoint);

                    // find closest cube between all intersecting cubes
                    if(distanceToCube < minDistanceToCube) {
                        // Only x, y and z are copied, so the closest hit stays in local
                        // coordinates until converted below.
                        System.arraycopy(cubeIntersectionPoint, 0, intersectionNearestPoint, 0, 3); // 3 - vec3
                        minDistanceToCube = distanceToCube;
                    }
                }
            }

            // The result is a fresh array in world space.
            float[] bestResultIntersectionNearestPoint = new float[]{100000, 100000, 100000, 1};
            // Maps the chosen local hit back through the model matrix.
            Matrix.multiplyMV(bestResultIntersectionNearestPoint, 0, m_ModelMatrix, 0, intersectionNearestPoint, 0);
            // return result intersection coord (in world space)
            return bestResultIntersectionNearestPoint;
        }

        // A ray that misses the padded box returns null.
        return null;
    }

    /**
     * Stores the quaternion by reference. Global cells and the model matrix are not refreshed
     * here; render uses the new delta at once.
     */
    public void setRotationDelta(Quaternion quaternion) {
        m_OrientationQuaternionDelta = quaternion;
    }

    /**
     * Maps each local offset through T(-position) * R(orientation * delta) and rounds to integer
     * cells, without the drag offset, snapping or a z lift.
     */
    private void updateGlobalCubesPositions() {

        synchronized (s_Scratch) {
            float[] resultCube = new float[4];
            resultCube[3] = 1; // homogeneous w coordinate (4 component vector)

            // Reset the scratch pad
            Matrix.setIdentityM(s_Scratch, 0);

            // The committed position only; the drag offset is left out.
            Matrix.translateM(s_Scratch, 0, -m_Position[0], -m_Position[1], -m_Position[2]);

            float[] aaRotation = m_OrientationQuaternion.multiply(m_OrientationQuaternionDelta).toAxisAngle();
            Matrix.rotateM(s_Scratch, 0, -((float)Math.toDegrees(aaRotation[0])), aaRotation[1], aaRotation[2], aaRotation[3]);

            // Cleared and refilled so the set always matches the current key set.
            m_GlobalCoordUnitCubes.clear();
            for (UnitCube cubeObject : m_Cubes.keySet()) {
                resultCube[0] = cubeObject.x;
                resultCube[1] = cubeObject.y;
                resultCube[2] = cubeObject.z;

                Matrix.multiplyMV(resultCube, 0, s_Scratch, 0, resultCube, 0);

                // Rounding removes floating-point error from the rotation: an offset rotated 90
                // degrees comes out near, not exactly at, an integer.
                UnitCube unitCube = new UnitCube(Math.round(resultCube[0]), Math.round(resultCube[1]), Math.round(resultCube[2]));
                m_GlobalCoordUnitCubes.add(unitCube);
            }
        }
    }

    /**
     * Returns the drag collision set when one is prepared, otherwise the committed cells.
     */
    public Set<UnitCube> getAfterSnapGlobalUnitCubes() {
        if(m_GlobalCoordCollisionUnitCubes == null || m_GlobalCoordCollisionUnitCubes.size() == 0) {
            return m_GlobalCoordUnitCubes;
        }
        return m_GlobalCoordCollisionUnitCubes;
    }

    /**
     * Only affects the tint choice in render.
     */
    public void select() {
        m_IsSelected = true;
    }

    /**
     * Clearing the drag set makes other pieces test against this piece's committed cells again.
     */
    public void unselect() {
        m_IsSelected = false;
        m_GlobalCoordCollisionUnitCubes.clear();
    }

    /**
     * Commits the position snap. The target becomes m_Position and the offset is zeroed; the Table
     * then adjusts m_Position in place using fresh global cells, and the cells and model matrix
     * are rebuilt for the fitted position.
     */
    private void afterPositionSnapEnded() {
        // set remaining movements to delta
        m_Position[0] = m_AnimatePositionDestination[0];
        m_Position[1] = m_AnimatePositionDestination[1];
        m_Position[2] = m_AnimatePositionDestination[2];

        m_PositionDelta[0] = 0.0f;
        m_PositionDelta[1] = 0.0f;
        m_PositionDelta[2] = 0.0f;

        // A far-off value marks the destination as consumed.
        m_AnimatePositionDestination[0] = -10000;
        m_AnimatePositionDestination[1] = -10000;
        m_AnimatePositionDestination[2] = -10000;

        // recalculate global cubes coordinates
        updateGlobalCubesPositions();

        // snap / adjust to floor again
        m_Table.adjustPolycubesPositionToFit(m_Position, m_GlobalCoordUnitCubes);

        // update global cubes coordinates again
        updateGlobalCubesPositions();

        // Refreshed last, after the Table may have moved the position.
        updateModelMatrix();

        // reset intersecting state
        m_IsIntersecting = false;
    }

    /**
     * Commits the rotation snap with the same refit sequence as the position commit.
     */
    private void afterOrientationSnapEnded() {
        // The snapped delta is applied on top of the committed orientation, and the product is
        // renormalised to keep it a unit quaternion.
        m_OrientationQuaternion = m_OrientationQuaternion.multiply(m_AnimateOrientationDestination).normalize();
        // Resets the delta to the same near-identity rotation the constructor uses.
        m_OrientationQuaternionDelta = Quaternion.createFromAxisAngle(new Vec3D(0, 0, 1), 0.00001f);

        // recalculate global cubes coordinates
        updateGlobalCubesPositions();

        // snap / adjust to floor again
        m_Table.adjustPolycubesPositionToFit(m_Position, m_GlobalCoordUnitCubes);

        // update global cubes coordinates again
        updateGlobalCubesPositions();

        // Refreshed only after both global-cell rebuilds, so ray picking matches the fitted state.
        updateModelMatrix();

        // reset intersecting state
        m_IsIntersecting = false;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * A flag is raised when the ending animator is that one, or when the other is still running;
     * the commits happen on the next render.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        // do an additional fit to table (an ending animator no longer reports itself running here)
        if(animation == m_PositionAnimator || m_PositionAnimator.isRunning()) {
            m_DoFinalPositionSnap = true;
        }

        if(animation == m_OrientationAnimator || m_OrientationAnimator.isRunning()) {
            m_DoFinalOrientationSnap = true;
        }
    }

    /**
     * Raises flags only for animators still reporting running; the end callback that follows a
     * cancel handles the ending animator itself.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
        // do an additional fit to table
        if(m_PositionAnimator.isRunning()) {
            // The flag is consumed by updateAnimations on the next render call.
            m_DoFinalPositionSnap = true;
        }

        if(m_OrientationAnimator.isRunning()) {
            m_DoFinalOrientationSnap = true;
        }
    }



    /**
     * Neither animator repeats, so this callback does nothing.
     */
    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
