package sk.melvadex.GL;

import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shader loading, GL error logging and the colour encoding of the picking pass.
 */
public class GlUtils {

    private static final String TAG = "GlUtils";

    /**
     * Reads both sources, compiles and links them. Returns the program, or 0 when a shader does
     * not compile or the program does not link (the info log is logged). The streams are left
     * open for the caller to close.
     */
    public static int loadGlslProgram(InputStream vertex, InputStream fragment) throws IOException {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, readSource(vertex));
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, readSource(fragment));
        if (vertexShader == 0 || fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The program keeps the shaders it needs; they are freed with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static String readSource(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = stream.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * Logs every pending GL error with the name of the operation.
     */
    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
        }
    }

    /**
     * The number goes into red, green and blue, 8 bits each, lowest byte in red (0..16777215).
     * Alpha is 1 here; the picking fragment shader replaces it with the fragment's depth.
     */
    public static float[] encodeNumberToRgbaValuesWithDepth(int number) {
        return new float[]{
                (number & 0xFF) / 255.0f,
                ((number >> 8) & 0xFF) / 255.0f,
                ((number >> 16) & 0xFF) / 255.0f,
                1.0f
        };
    }
}
