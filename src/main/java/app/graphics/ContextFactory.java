/*
 * Creates and destroys EGL contexts for GLSurfaceView, asking for the client version given at
 * construction.
 */
package app.graphics;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public abstract class ContextFactory implements GLSurfaceView.EGLContextFactory {
    private int contextClientVersion;

    public ContextFactory(int clientVersion) {
        contextClientVersion = clientVersion;
    }

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        int version = contextClientVersion;
        // A version of 0 passes no attribute list, which leaves the version to EGL's default; 2
        // yields {EGL_CONTEXT_CLIENT_VERSION, 2, EGL_NONE}.
        int[] attrs = version != 0?new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL10.EGL_NONE}:null;
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrs);
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        // On failure this throws with the EGL error code appended.
        if(!egl.eglDestroyContext(display, context)) {
            throw new RuntimeException("eglDestroyContext" + egl.eglGetError());
        }
    }
}
