package sk.melvadex.GL.primitives;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import sk.melvadex.GL.GlUtils;

/**
 * A world-space line segment drawn in one colour. The colour shader is shared by all lines and
 * loaded once per GL context; make lines on the GL thread.
 */
public class Line {

    private static int s_GlslProgram = 0;
    private static int s_AttributeLocationPosition;
    private static int s_UniformLocationMatrixMvp;
    private static int s_UniformLocationColor;

    private final FloatBuffer m_Vertices;
    // Dark grey, half transparent: a light grid line on the white background when blended.
    private final float[] m_Color = {0.2f, 0.2f, 0.2f, 0.5f};
    private final float[] m_MvpMatrix = new float[16];

    public Line(Context context, float[] from, float[] to) {
        if (!GLES20.glIsProgram(s_GlslProgram)) {
            loadShaders(context);
        }
        m_Vertices = ByteBuffer.allocateDirect(6 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        m_Vertices.put(from, 0, 3).put(to, 0, 3).position(0);
    }

    private static void loadShaders(Context context) {
        try {
            InputStream vertexInputStream = context.getAssets().open("shaders/line.vsh");
            InputStream fragmentInputStream = context.getAssets().open("shaders/line.fsh");
            s_GlslProgram = GlUtils.loadGlslProgram(vertexInputStream, fragmentInputStream);
            vertexInputStream.close();
            fragmentInputStream.close();

            s_AttributeLocationPosition = GLES20.glGetAttribLocation(s_GlslProgram, "a_Position");
            s_UniformLocationMatrixMvp = GLES20.glGetUniformLocation(s_GlslProgram, "u_MatrixMVP");
            s_UniformLocationColor = GLES20.glGetUniformLocation(s_GlslProgram, "u_Color");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets an opaque colour.
     */
    public void setColor(float r, float g, float b) {
        m_Color[0] = r;
        m_Color[1] = g;
        m_Color[2] = b;
        m_Color[3] = 1.0f;
    }

    public void render(float[] projection, float[] view) {
        Matrix.multiplyMM(m_MvpMatrix, 0, projection, 0, view, 0);

        GLES20.glUseProgram(s_GlslProgram);
        // The vertices come from client memory, so no buffer may be bound.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glEnableVertexAttribArray(s_AttributeLocationPosition);
        GLES20.glVertexAttribPointer(s_AttributeLocationPosition, 3, GLES20.GL_FLOAT, false, 12, m_Vertices);
        GLES20.glUniformMatrix4fv(s_UniformLocationMatrixMvp, 1, false, m_MvpMatrix, 0);
        GLES20.glUniform4fv(s_UniformLocationColor, 1, m_Color, 0);

        GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2);
        GlUtils.checkGlError("render line");
    }
}
