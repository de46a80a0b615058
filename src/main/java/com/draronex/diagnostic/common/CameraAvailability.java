/*
 * Tells whether the device has a camera facing the given direction, using the
 * android.hardware.Camera API.
 */
package com.draronex.diagnostic.common;

import android.hardware.Camera;

public final class CameraAvailability
{
    /**
     * False when the device reports no cameras.
     */
    public static boolean hasCameraFacing(final int facing) {
        final int numberOfCameras = Camera.getNumberOfCameras();
        // One CameraInfo is reused and refilled for each camera index.
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (facing == cameraInfo.facing) {
                return true;
            }
        }
        return false;
    }
}
