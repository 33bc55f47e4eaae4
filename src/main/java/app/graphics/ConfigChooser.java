/*
 * Picks an EGL config for GLSurfaceView from the requested channel, depth and stencil sizes. The
 * constructor builds the EGL attribute list once. chooseConfig asks EGL for every config matching
 * that list, then chooseMatchingConfig takes the first one whose color sizes equal the request
 * exactly. Each failure along the way throws IllegalArgumentException instead of returning null.
 */
package app.graphics;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public abstract class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private final int[] configSpec;
    private final int redSize;
    private final int greenSize;
    private final int blueSize;
    private final int alphaSize;
    private final int depthSize;
    private final int stencilSize;

    public ConfigChooser(boolean useDepth, int glVersion) {
        // Asks for 8-8-8 RGB with no alpha or stencil; useDepth true asks for a 16-bit depth
        // buffer, and false asks for none.
        this(8, 8, 8, 0, useDepth?16:0, 0, glVersion);
    }

    private EGLConfig chooseMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
        for(EGLConfig config : configs) {
            int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
            // Depth and stencil may exceed the request, but color must match exactly. With depth
            // 16 requested, a config with 24-bit depth and R8 G8 B8 A0 is taken, while one with A8
            // is skipped because alpha must equal 0.
            if((d >= depthSize) && (s >= stencilSize)) {
                int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                if((r == redSize) && (g == greenSize) && (b == blueSize) && (a == alphaSize)) {
                    return config;
                }
            }
        }
        return null;
    }

    public ConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize, int glVersion) {
        configSpec = withRenderableType(new int[]{EGL10.EGL_RED_SIZE, redSize, EGL10.EGL_GREEN_SIZE, greenSize, EGL10.EGL_BLUE_SIZE, blueSize, EGL10.EGL_ALPHA_SIZE, alphaSize, EGL10.EGL_DEPTH_SIZE, depthSize, EGL10.EGL_STENCIL_SIZE, stencilSize, EGL10.EGL_NONE}, glVersion);
        this.redSize = redSize;
        this.greenSize = greenSize;
        this.blueSize = blueSize;
        this.alphaSize = alphaSize;
        this.depthSize = depthSize;
        this.stencilSize = stencilSize;
    }

    // for GLES 2 the terminating EGL_NONE is replaced by EGL_RENDERABLE_TYPE = ES2 bit, then EGL_NONE
    private int[] withRenderableType(int[] configAttrs, int glVersion) {
        if(glVersion == 2) {
            int len = configAttrs.length;
            int[] spec = new int[len + 2];
            // Example: the 13-entry list becomes 15 entries. The first 12 are copied, the old
            // EGL_NONE slot at index 12 takes EGL_RENDERABLE_TYPE, and index 13 holds its value.
            System.arraycopy(configAttrs, 0, spec, 0, len - 1);
            spec[len - 1] = EGL10.EGL_RENDERABLE_TYPE;
            spec[len] = 4;
            spec[len + 1] = EGL10.EGL_NONE;
            return spec;
        }
        return configAttrs;
    }

    private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attr, int defaultValue) {
        int[] val = new int[1];
        // If the query fails, the default is returned; every caller passes 0, so an unreadable
        // attribute counts as size zero.
        if(egl.eglGetConfigAttrib(display, config, attr, val)) {
            return val[0];
        }
        return defaultValue;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] count = new int[1];
        // This first pass uses a null array and only reports the number of matches in count, which
        // sizes the array for the second pass.
        if(!egl.eglChooseConfig(display, configSpec, null, 0, count)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }
        int configs = count[0];
        if(configs <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }
        EGLConfig[] matchingConfigs = new EGLConfig[configs];
        if(!egl.eglChooseConfig(display, configSpec, matchingConfigs, configs, count)) {
            throw new IllegalArgumentException("eglChooseConfig#2 failed");
        }
        EGLConfig cfg = chooseMatchingConfig(egl, display, matchingConfigs);
        if(cfg == null) {
            throw new IllegalArgumentException("No config chosen");
        }
        return cfg;
    }
}
