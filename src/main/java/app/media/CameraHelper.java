/*
 * Holds the system CameraManager, an open flag and a static instance slot, and release clears both
 * the manager and the slot.
 */
package app.media;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import appcontext.AppContextHolder;

public final class CameraHelper {
    public static CameraHelper instance;
    public CameraManager cameraManager;
    public boolean isOpen;

    public CameraHelper() {
        // AppContextHolder must already hold a context, or this throws NullPointerException.
        cameraManager = (CameraManager) AppContextHolder.getContext().getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * isOpen is left untouched.
     */
    public final void release() {
        if (cameraManager != null) {
            cameraManager = null;
        }
        if (instance != null) {
            instance = null;
        }
    }
}
