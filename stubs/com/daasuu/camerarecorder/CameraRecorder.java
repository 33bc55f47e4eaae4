// Stand-in for com.daasuu.camerarecorder.CameraRecorder (CameraRecorder-android, a library that no
// registry serves): records the camera preview of a GLSurfaceView into an mp4 file. There is no
// camera here, so a recording writes no file. Called members only.
package com.daasuu.camerarecorder;

import android.opengl.GLSurfaceView;

public class CameraRecorder {
    private final GLSurfaceView glSurfaceView;
    private final LensFacing lensFacing;
    private String filePath;

    CameraRecorder(GLSurfaceView glSurfaceView, LensFacing lensFacing) {
        this.glSurfaceView = glSurfaceView;
        this.lensFacing = lensFacing;
    }

    public void start(String filePath) {
        this.filePath = filePath;
    }

    public void stop() {
        filePath = null;
    }

    public void release() {
        stop();
    }

    /**
     * Ignores scale, where the library zooms the preview.
     */
    public void setGestureScale(float scale) {
    }
}
