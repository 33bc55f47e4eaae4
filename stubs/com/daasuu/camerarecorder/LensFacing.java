// Stand-in for com.daasuu.camerarecorder.LensFacing (CameraRecorder-android, a library that no
// registry serves): which camera records, with the camera2 lens-facing value. Called members only.
package com.daasuu.camerarecorder;

import android.hardware.camera2.CameraCharacteristics;

public enum LensFacing {
    FRONT(CameraCharacteristics.LENS_FACING_FRONT),
    BACK(CameraCharacteristics.LENS_FACING_BACK);

    private final int facing;

    LensFacing(int facing) {
        this.facing = facing;
    }

    public int getFacing() {
        return facing;
    }
}
