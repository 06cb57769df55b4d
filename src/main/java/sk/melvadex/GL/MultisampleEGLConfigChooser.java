/*
 * Picks an EGL config for GLSurfaceView: chooseConfig asks choose() first for a multisampled
 * config with the constructor's sample count, and when none matches it asks again with no sample
 * attributes. choose() joins a fixed base attribute list with those extras and keeps the first
 * returned config whose colour channels are exactly 8 bits. If neither pass finds one, the call
 * throws, so the surface never gets a config other than RGBA 8888.
 */
package sk.melvadex.GL;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an OpenGL ES 2 RGBA 8888 config with a 16-bit depth buffer and the given number of
 * samples, or the same config without multisampling when the device has none.
 */
public class MultisampleEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {

    /**
     * EGL10 declares no ES 2 renderable-type bit, so the value is given here.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final int m_Samples;

    /**
     * @throws IllegalArgumentException when samples is below 2 (nothing to multisample)
     */
    public MultisampleEGLConfigChooser(int samples) {
        if (samples < 2) {
            throw new IllegalArgumentException("Unusable number of samples: " + samples);
        }
        m_Samples = samples;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig config = choose(egl, display, new int[]{
                EGL10.EGL_SAMPLE_BUFFERS, 1,
                EGL10.EGL_SAMPLES, m_Samples
        });
        // Fallback for devices with no matching multisample config: the same base attributes with
        // nothing extra.
        if (config == null) {
            config = choose(egl, display, new int[0]);
        }
        if (config == null) {
            throw new IllegalArgumentException("No RGBA 8888 OpenGL ES 2 config");
        }
        return config;
    }

    /**
     * Returns the first config with exactly 8 bits per colour channel, or null.
     */
    private EGLConfig choose(EGL10 egl, EGLDisplay display, int[] extra) {
        int[] base = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT
        };
        // The list holds the base, then the extras, then the EGL_NONE terminator: 12 + 4 + 1 = 17
        // ints for the multisample pass and 13 for the fallback.
        int[] attribs = new int[base.length + extra.length + 1];
        System.arraycopy(base, 0, attribs, 0, base.length);
        System.arraycopy(extra, 0, attribs, base.length, extra.length);
        attribs[attribs.length - 1] = EGL10.EGL_NONE;

        int[] count = new int[1];
        // With a null config array, the first call only counts the matches.
        if (!egl.eglChooseConfig(display, attribs, null, 0, count) || count[0] <= 0) {
            return null;
        }
        EGLConfig[] configs = new EGLConfig[count[0]];
        egl.eglChooseConfig(display, attribs, configs, count[0], count);

        int[] value = new int[1];
        // eglChooseConfig treats colour sizes as minimums, so configs with wider channels can come
        // back; this loop skips them.
        for (EGLConfig config : configs) {
            boolean exact = true;
            for (int attribute : new int[]{EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE}) {
                egl.eglGetConfigAttrib(display, config, attribute, value);
                exact &= value[0] == 8;
            }
            if (exact) {
                return config;
            }
        }
        return null;
    }
}
