// Stand-in for com.daasuu.camerarecorder.CameraRecorderBuilder (CameraRecorder-android, a library
// that no registry serves): collects the recording settings and builds the recorder. Called
// members only.
package com.daasuu.camerarecorder;

import android.app.Activity;
import android.opengl.GLSurfaceView;

public class CameraRecorderBuilder {
    private final GLSurfaceView glSurfaceView;
    private LensFacing lensFacing = LensFacing.FRONT;

    public CameraRecorderBuilder(Activity activity, GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
    }

    public CameraRecorderBuilder lensFacing(LensFacing lensFacing) {
        this.lensFacing = lensFacing;
        return this;
    }

    /**
     * The size, mute and filter settings are dropped here, while the library's builder keeps them
     * for the recorder it builds.
     */
    public CameraRecorderBuilder cameraSize(int width, int height) {
        return this;
    }

    public CameraRecorderBuilder videoSize(int width, int height) {
        return this;
    }

    public CameraRecorderBuilder mute(boolean mute) {
        return this;
    }

    public CameraRecorderBuilder recordNoFilter(boolean recordNoFilter) {
        return this;
    }

    public CameraRecorder build() {
        return new CameraRecorder(glSurfaceView, lensFacing);
    }
}
