package com.draronex.diagnostic.common;

import android.Manifest;
import android.os.Build;

/**
 * The permission manager of the app's start: it asks for the storage, location and Bluetooth
 * permissions that the manifest declares and the diagnosis needs.
 */
public final class AdvancePermissionManager extends PermissionManager {

    public AdvancePermissionManager() {
        if (Build.VERSION.SDK_INT >= 31) {
            addPermission(Manifest.permission.BLUETOOTH_SCAN);
            addPermission(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            addPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            addPermission(Manifest.permission.BLUETOOTH);
            addPermission(Manifest.permission.BLUETOOTH_ADMIN);
        }
        addPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
