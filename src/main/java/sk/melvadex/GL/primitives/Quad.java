package sk.melvadex.GL.primitives;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Unit quad from 0 to 1 in x and y at z = 0, facing +z, in one shared VBO laid out like Cube's:
 * position[3] normal[3] uv0[2] per vertex, a 4-vertex triangle strip.
 */
public class Quad {

    private static final float[] VERTICES = {
            0, 0, 0,    0, 0, 1,    0, 0,
            1, 0, 0,    0, 0, 1,    1, 0,
            0, 1, 0,    0, 0, 1,    0, 1,
            1, 1, 0,    0, 0, 1,    1, 1
    };

    private static final int[] s_Vbo = new int[1];

    /**
     * Builds the VBO; runs on the GL thread once per GL context.
     */
    public static void initGl() {
        FloatBuffer fb = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(VERTICES).position(0);

        GLES20.glGenBuffers(1, s_Vbo, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, s_Vbo[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, VERTICES.length * 4, fb, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
}
