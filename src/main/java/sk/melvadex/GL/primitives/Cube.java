package sk.melvadex.GL.primitives;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Unit cube from 0 to 1 on each axis in one shared VBO: 6 faces of 4 vertices, each vertex
 * position[3] normal[3] uv0[2] (32 bytes), face i at byte i * 128. Each face is a 4-vertex
 * triangle strip, counter-clockwise seen from outside.
 */
public class Cube {

    // Per face: corner, edge u, edge v with u x v pointing out of the cube. The strip runs
    // corner, corner + u, corner + v, corner + u + v.
    private static final float[] FACES = {
            1, 0, 0,    0, 1, 0,    0, 0, 1,   // +x
            0, 1, 0,    0, -1, 0,   0, 0, 1,   // -x
            1, 1, 0,    -1, 0, 0,   0, 0, 1,   // +y
            0, 0, 0,    1, 0, 0,    0, 0, 1,   // -y
            0, 0, 1,    1, 0, 0,    0, 1, 0,   // +z
            0, 0, 0,    0, 1, 0,    1, 0, 0    // -z
    };

    private static final int[] s_Vbo = new int[1];

    /**
     * Builds the VBO; runs on the GL thread once per GL context.
     */
    public static void initGl() {
        float[] vertices = new float[6 * 4 * 8];
        int k = 0;
        for (int face = 0; face < 6; face++) {
            int f = face * 9;
            float nx = FACES[f + 4] * FACES[f + 8] - FACES[f + 5] * FACES[f + 7];
            float ny = FACES[f + 5] * FACES[f + 6] - FACES[f + 3] * FACES[f + 8];
            float nz = FACES[f + 3] * FACES[f + 7] - FACES[f + 4] * FACES[f + 6];
            for (int corner = 0; corner < 4; corner++) {
                int a = corner & 1;
                int b = corner >> 1;
                for (int axis = 0; axis < 3; axis++) {
                    vertices[k++] = FACES[f + axis] + a * FACES[f + 3 + axis] + b * FACES[f + 6 + axis];
                }
                vertices[k++] = nx;
                vertices[k++] = ny;
                vertices[k++] = nz;
                vertices[k++] = a;
                vertices[k++] = b;
            }
        }

        FloatBuffer fb = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(vertices).position(0);

        GLES20.glGenBuffers(1, s_Vbo, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, s_Vbo[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * 4, fb, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public static void bindVbo() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, s_Vbo[0]);
    }
}
