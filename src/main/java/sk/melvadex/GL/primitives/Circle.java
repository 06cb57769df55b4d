package sk.melvadex.GL.primitives;

import android.content.Context;
import android.opengl.Matrix;

/**
 * A circle of the given radius about the origin in the xy plane, as a closed loop of segments
 * points, with its colour and a model matrix that the rotations turn.
 */
public class Circle {

    final float[] m_Vertices;
    final float[] m_Color;
    final float[] m_ModelMatrix = new float[16];

    public Circle(Context context, float radius, int segments, float[] rgba) {
        m_Vertices = new float[segments * 3];
        for (int i = 0; i < segments; i++) {
            double angle = 2.0 * Math.PI * i / segments;
            m_Vertices[i * 3] = (float) (radius * Math.cos(angle));
            m_Vertices[i * 3 + 1] = (float) (radius * Math.sin(angle));
        }
        m_Color = rgba.clone();
        Matrix.setIdentityM(m_ModelMatrix, 0);
    }

    public void rotateByX(float degrees) {
        Matrix.rotateM(m_ModelMatrix, 0, degrees, 1.0f, 0.0f, 0.0f);
    }

    public void rotateByY(float degrees) {
        Matrix.rotateM(m_ModelMatrix, 0, degrees, 0.0f, 1.0f, 0.0f);
    }
}
