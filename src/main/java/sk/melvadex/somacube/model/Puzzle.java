/*
 * Models one puzzle as a set of unit cubes with an integer bounding box, checks whether placed
 * polycubes fill it, and draws it with OpenGL ES 2.0. addCube rejects duplicates and grows the
 * box; isSolved uses the box to align the polycubes with the puzzle in four rotations about Z.
 * initGl must run on the GL thread before renderGhost, because it loads the shader program and the
 * locations shared by all instances, and setTexture sets their shared texture. Scores and
 * leaderboard screens go through a Play Games LeaderboardsClient.
 */
package sk.melvadex.somacube.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sk.melvadex.GL.GlUtils;
import sk.melvadex.GL.primitives.Cube;
import sk.melvadex.somacube.Consts;

/* Puzzle model */
public class Puzzle {

    //region variables
    long m_ServerId;
    String m_Name;
    int m_Difficulty;
    String m_LeaderboardId;
    /**
     * RGBA floats, four per colour, filled by setPolycubeColors; renderGhost reads them at offset
     * (code - 1) × 4.
     */
    float[] m_PolycubesColors;

    /**
     * Duplicate detection in addCube and the set arithmetic in isSolved rest on UnitCube equality.
     */
    Set<UnitCube> m_UnitCubes;

    /**
     * Both arrays start at zero, so the box always spans the origin. For example, cubes only at x
     * = 2 and x = 3 give min 0, max 4 and size 4.
     */
    int[] m_Min;
    int[] m_Max;
    /**
     * Sizes are the exclusive max minus the min on each axis, recomputed on every addCube.
     */
    int m_SizeX;
    int m_SizeY;
    int m_SizeZ;

    /**
     * These static program and location handles are shared by every Puzzle and set by initGl.
     */
    private static int s_GlslProgramCube;

    private static int s_Texture;
    private static int s_AttributeLocationVertexPosition;
    private static int s_AttributeLocationNormalPosition;
    private static int s_AttributeLocationTexCoord0Position;
    private static int s_UniformLocationMvp;
    private static int s_UniformLocationModelView;
    private static int s_UniformLocationNormalMatrix;
    private static int s_UniformLocationTexture;
    private static int s_UniformLocationLight1Pos;
    static int s_UniformLocationTintColour;

    /**
     * Scratch matrices reused for each cube and frame, so rendering allocates no arrays.
     */
    private float[] m_PolycubeMvpMatrix;
    private float[] m_SingleCubeMatrix;
    private float[] m_MvpMatrix;
    private float[] m_UnitCubeMatrixModelView;
    private float[] m_GhostMatrixModelView;
    private float[] m_NormalMatrix;

    /**
     * Rotation in degrees, since Matrix.rotateM takes degrees, adjusted by rotateGhostZ and
     * applied in renderGhost.
     */
    private float m_RotationGhostZ;
    //endregion

    public Puzzle(long serverId, String name, int difficulty, String leaderboardId) {
        m_UnitCubes = new HashSet<>(27);

        m_Min = new int[3];
        m_Max = new int[3];

        m_PolycubeMvpMatrix = new float[16];
        m_SingleCubeMatrix = new float[16];
        m_MvpMatrix = new float[16];
        m_UnitCubeMatrixModelView = new float[16];
        m_GhostMatrixModelView = new float[16];
        m_NormalMatrix = new float[16];

        m_ServerId = serverId;
        m_Name = name;
        m_Difficulty = difficulty;
        m_LeaderboardId = leaderboardId;

        m_RotationGhostZ = 0;
    }

    public String getName() {
        return m_Name;
    }

    public String getLeaderboardId() {
        return m_LeaderboardId;
    }

    public void setPolycubeColors(int colours[]) {
        // Example: 0xFF800000 gives red 128/255 ≈ 0.502, green 0, blue 0 and alpha 1.0.
        m_PolycubesColors = new float[colours.length * 4];

        for (int i = 0; i < colours.length; ++i) {
            m_PolycubesColors[i * 4 + 0] = Color.red(colours[i]) / 255f;
            m_PolycubesColors[i * 4 + 1] = Color.green(colours[i]) / 255f;
            m_PolycubesColors[i * 4 + 2] = Color.blue(colours[i]) / 255f;
            m_PolycubesColors[i * 4 + 3] = Color.alpha(colours[i]) / 255f;
        }
    }

    public void submitScore(LeaderboardsClient leaderboardsClient, long score) {
        // Scores below 3000 are not submitted.
        if (score >= 3000L) {
            leaderboardsClient.submitScore(m_LeaderboardId, score);
        }
    }

    /* Opens Leaderboard for selected puzzle */
    public void openLeaderBoard(final Activity activity, LeaderboardsClient leaderboardsClient) {
        leaderboardsClient.getLeaderboardIntent(m_LeaderboardId)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // Request code 5001 identifies the leaderboard screen when the result
                        // comes back to the activity.
                        activity.startActivityForResult(intent, 5001);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failure is ignored
            }
        });
    }

    //region OpenGL
    /* Loads shaders */
    public static void initGl(Context ctx) {
        try {
            //region shaders
            InputStream cubeVshStream = ctx.getAssets().open("shaders/cube.vsh");
            InputStream cubeFshStream = ctx.getAssets().open("shaders/cube.fsh");
            // The program must be linked before the uniform and attribute lookups below use its
            // handle.
            s_GlslProgramCube = GlUtils.loadGlslProgram(cubeVshStream, cubeFshStream);
            cubeVshStream.close();
            cubeFshStream.close();

            // These names must match the declarations in cube.vsh and cube.fsh.
            s_UniformLocationMvp = GLES20.glGetUniformLocation(s_GlslProgramCube, "u_MatrixMVP");
            s_UniformLocationModelView = GLES20.glGetUniformLocation(s_GlslProgramCube, "u_MatrixMV");
            s_UniformLocationNormalMatrix = GLES20.glGetUniformLocation(s_GlslProgramCube, "u_MatrixNormal");
            s_UniformLocationTexture = GLES20.glGetUniformLocation(s_GlslProgramCube, "u_Texture");
            s_UniformLocationTintColour = GLES20.glGetUniformLocation(s_GlslProgramCube, "u_TintColour");

            s_AttributeLocationVertexPosition = GLES20.glGetAttribLocation(s_GlslProgramCube, "a_Position");
            s_AttributeLocationNormalPosition = GLES20.glGetAttribLocation(s_GlslProgramCube, "a_Normal");
            s_AttributeLocationTexCoord0Position =
                    GLES20.glGetAttribLocation(s_GlslProgramCube, "a_TexCoord0");
            s_UniformLocationLight1Pos = GLES20.glGetUniformLocation(s_GlslProgramCube, "u_Light1Pos");
            //endregion
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /* Sets texture shared by all puzzles */
    public static void setTexture(int texturesCubes) {
        Puzzle.s_Texture = texturesCubes;
    }

    public void addCube(UnitCube unitCube) {
        if (m_UnitCubes.contains(unitCube)) {
            // A cube already in the set throws InvalidParameterException and leaves the bounding
            // box unchanged.
            throw new InvalidParameterException("Cannot add two same unit cubes to a puzzle!");
        }
        m_UnitCubes.add(unitCube);

        updateBoundingVolume(unitCube.x, unitCube.y, unitCube.z);
    }

    /* Updates bounding volume on new cube add */
    private void updateBoundingVolume(int i, int j, int k) {
        // Each axis keeps the lowest coordinate and the highest coordinate + 1; for example, a
        // cube at z = -1 sets min z to -1 and leaves max z at least 0.
        if (i < m_Min[0]) {
            m_Min[0] = i;
        }

        if (i + 1 > m_Max[0]) {
            m_Max[0] = i + 1;
        }

        if (j < m_Min[1]) {
            m_Min[1] = j;
        }

        if (j + 1 > m_Max[1]) {
            m_Max[1] = j + 1;
        }

        if (k < m_Min[2]) {
            m_Min[2] = k;
        }

        if (k + 1 > m_Max[2]) {
            m_Max[2] = k + 1;
        }

        m_SizeX = m_Max[0] - m_Min[0];
        m_SizeY = m_Max[1] - m_Min[1];
        m_SizeZ = m_Max[2] - m_Min[2];
    }

    /* Checks if the polycubes fill the puzzle in any of four rotations around Z. Returns true if solved */
    public synchronized boolean isSolved(
            List<PolyCube> polyCubes, int[] polycubeMin, int[] polycubeMax) {
        if (polyCubes == null) {
            return false;
        }

        for (int rot0 = 0; rot0 < 4; ++rot0) {
            if (isSolved(polyCubes, polycubeMin, polycubeMax, rot0 * 90)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rotates the puzzle's cells, shifts them so their box lines up with the polycubes' box, then
     * subtracts each polycube's snapped cells in turn.
     */
    private boolean isSolved(
            List<PolyCube> polyCubes, int[] polycubeMin, int[] polycubeMax, int rot) {
        int psx;
        int psy;
        int offsetx;
        int offsety;
        // Z is never rotated, so it only needs the offset between the two minimums.
        int offsetz = polycubeMin[2] - m_Min[2];
        int psz = polycubeMax[2] - polycubeMin[2];

        if (rot == 0) {
            psx = polycubeMax[0] - polycubeMin[0];
            psy = polycubeMax[1] - polycubeMin[1];
            offsetx = polycubeMin[0] - m_Min[0];
            offsety = polycubeMin[1] - m_Min[1];

        } else if (rot == 90) {
            // A 90° turn maps (x, y) to (y, -x), so the x and y extents swap, and the new y
            // minimum is -(m_Max[0] - 1). Example: x from 0 to 2 (max 3) becomes y from -2 to 0.
            psx = polycubeMax[1] - polycubeMin[1];
            psy = polycubeMax[0] - polycubeMin[0];
            offsetx = polycubeMin[0] - m_Min[1];
            offsety = polycubeMin[1] - (-m_Max[0] + 1);

        } else if (rot == 180) {
            psx = polycubeMax[0] - polycubeMin[0];
            psy = polycubeMax[1] - polycubeMin[1];
            // A 180° turn negates x and y, so their minimums come from -(max - 1) on each axis.
            offsetx = polycubeMin[0] - (-m_Max[0] + 1);
            offsety = polycubeMin[1] - (-m_Max[1] + 1);

        } else if (rot == 270) {
            psx = polycubeMax[1] - polycubeMin[1];
            psy = polycubeMax[0] - polycubeMin[0];
            // A 270° turn maps (x, y) to (-y, x): the new x minimum is -(m_Max[1] - 1) and the new
            // y minimum is m_Min[0].
            offsetx = polycubeMin[0] - (-m_Max[1] + 1);
            offsety = polycubeMin[1] - m_Min[0];

        } else {
            return false;
        }

        // Boxes of different sizes can't match in this rotation, so the cell comparison is
        // skipped.
        if (m_SizeX != psx || m_SizeY != psy || m_SizeZ != psz) {
            // Wrong size
            return false;
        }

        Set<UnitCube> puzzle = new HashSet<>(27);
        for (UnitCube s : m_UnitCubes) {
            if (rot == 0) {
                puzzle.add(new UnitCube(offsetx + s.x, offsety + s.y, offsetz + s.z));
            } else if (rot == 90) {
                puzzle.add(new UnitCube(offsetx + s.y, offsety + -s.x, offsetz + s.z));
            } else if (rot == 180) {
                puzzle.add(new UnitCube(offsetx + -s.x, offsety + -s.y, offsetz + s.z));
            } else if (rot == 270) {
                puzzle.add(new UnitCube(offsetx + -s.y, offsety + s.x, offsetz + s.z));
            }
        }

        for (PolyCube p : polyCubes) {
            Set<UnitCube> polyCubeUnitCubes = p.getAfterSnapGlobalUnitCubes();
            // Cells are removed as polycubes claim them, so two polycubes that overlap make the
            // second one fail.
            if (puzzle.containsAll(polyCubeUnitCubes)) {
                puzzle.removeAll(polyCubeUnitCubes);
            } else {
                // Polycube doesn't fit this rotation
                return false;
            }
        }

        return true;
    }

    /* Renders ghost of unit cubes with given shader with matrices */
    public void renderGhost(final float[] projectionMatrix,
                            final float[] view,
                            final float[] lightsPos,
                            final int lightsCount,
                            boolean colourPerCube) {
        // Depth offset for the ghost faces; it is set back to zero at the end of this method.
        GLES20.glPolygonOffset(0.2f, 0.02f);
        GLES20.glUseProgram(s_GlslProgramCube);

        GLES20.glEnableVertexAttribArray(s_AttributeLocationVertexPosition);
        GLES20.glEnableVertexAttribArray(s_AttributeLocationNormalPosition);
        GLES20.glEnableVertexAttribArray(s_AttributeLocationTexCoord0Position);
        // Uploads lightsCount vec4 light positions from lightsPos.
        GLES20.glUniform4fv(s_UniformLocationLight1Pos, lightsCount, lightsPos, 0);

        // The sampler reads texture unit 0, where the shared cube texture is bound.
        GLES20.glUniform1i(s_UniformLocationTexture, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, s_Texture);
        // A white tint is the default, overwritten for each cube when colourPerCube is true.
        GLES20.glUniform4f(s_UniformLocationTintColour, 1, 1, 1, 1);

        Cube.bindVbo();
        GlUtils.checkGlError("3");

        // Works on a copy, so the caller's view matrix is left unchanged.
        System.arraycopy(view, 0, m_GhostMatrixModelView, 0, 16);

        if (!Consts.SCREENSHOTS) {
            Matrix.translateM(m_GhostMatrixModelView, 0, 0, -9, 0);
            Matrix.translateM(m_GhostMatrixModelView, 0, -0.5f, -0.5f, -0.5f);
        }
        // Rotation comes last in the chain, so each cube is turned about the puzzle's own Z axis
        // before the translations apply.
        Matrix.rotateM(m_GhostMatrixModelView, 0, m_RotationGhostZ, 0.0f, 0.0f, 1);

        for (UnitCube unitCube : m_UnitCubes) {
            Matrix.setIdentityM(m_SingleCubeMatrix, 0);
            Matrix.translateM(m_SingleCubeMatrix, 0, unitCube.x, unitCube.y, unitCube.z);

            Matrix.multiplyMM(m_UnitCubeMatrixModelView, 0, m_GhostMatrixModelView, 0, m_SingleCubeMatrix, 0);
            Matrix.multiplyMM(m_MvpMatrix, 0, projectionMatrix, 0, m_UnitCubeMatrixModelView, 0);

            //Colour
            if (colourPerCube) {
                // Cube codes start at 1, so code 1 reads colour floats 0 to 3. This requires
                // setPolycubeColors to have supplied enough colours.
                int index = unitCube.code - 1;
                GLES20.glUniform4fv(s_UniformLocationTintColour, 1, m_PolycubesColors, index * 4);
            }

            renderCube(m_MvpMatrix, m_UnitCubeMatrixModelView);
            GlUtils.checkGlError("4");
        }

        // Leaves blending off, depth writes on and the depth test at LESS for whatever is drawn
        // next.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthMask(true);
        GLES20.glDepthFunc(GLES20.GL_LESS);
        GLES20.glPolygonOffset(0, 0);

        // Unbind buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /* Renders single unit cube with given matrices */
    private void renderCube(final float[] mvpMatrix, final float[] modelViewMatrix) {
        GLES20.glUniformMatrix4fv(s_UniformLocationMvp, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(s_UniformLocationModelView, 1, false, modelViewMatrix, 0);
        // The model-view matrix is also passed as the normal matrix.
        GLES20.glUniformMatrix4fv(s_UniformLocationNormalMatrix, 1, false, modelViewMatrix, 0);

        for (int side = 0; side < 6; side++) {
            // 4 vertices per face, 32-byte stride: position, normal, tex coord
            int faceOffset = side * 4 * 32;

            GLES20.glVertexAttribPointer(s_AttributeLocationVertexPosition, 3,
                    GLES20.GL_FLOAT, false, 32, faceOffset + 0);

            GLES20.glVertexAttribPointer(s_AttributeLocationNormalPosition, 3,
                    GLES20.GL_FLOAT,
                    false,
                    32,
                    faceOffset + 12);

            GLES20.glVertexAttribPointer(
                    s_AttributeLocationTexCoord0Position, 2, GLES20.GL_FLOAT,
                    false,
                    32,
                    faceOffset + 24);

            // Each face is a four-vertex strip, which makes two triangles.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }

    public void rotateGhostZ(float angle) {
        // Subtracts the angle, so a positive input turns the ghost the opposite way from positive
        // rotateM degrees.
        this.m_RotationGhostZ -= angle;
    }
    //endregion
}
