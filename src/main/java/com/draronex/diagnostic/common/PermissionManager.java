package com.draronex.diagnostic.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.apache.cordova.CordovaPlugin;

import java.util.ArrayList;
import java.util.HashMap;

import appcontext.AppContextHolder;

/**
 * Asks for the runtime permissions that were added, and keeps the answer per permission. The
 * listener hears the end of each request, also when nothing had to be asked.
 */
public class PermissionManager {
    /**
     * The request code of requestPermissions, which the plugin's result handler checks.
     */
    public static final int REQUEST_CODE = 1987;
    /**
     * The request code of request, after which the plugin refreshes the VCI connection.
     */
    public static final int REQUEST_CODE_STATEMENT = 1;

    public final ArrayList<String> permissions = new ArrayList<>();
    /**
     * The last known state of each permission: PackageManager.PERMISSION_GRANTED or _DENIED.
     */
    public final HashMap<String, Integer> permissionStates = new HashMap<>();
    public DiagnosticEventListener listener;

    public interface DiagnosticEventListener {
        void onRequestPermissionsResultCompleted(int requestCode, String[] permissions, int[] grantResults);
    }

    public final void addPermission(String permission) {
        if (permission != null && !permissions.contains(permission)) {
            permissions.add(permission);
        }
    }

    /**
     * Whether the app holds the permission now.
     */
    public final boolean hasPermission(String permission) {
        Context context = AppContextHolder.getContext();
        boolean granted = context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        permissionStates.put(permission, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        return granted;
    }

    /**
     * The state of the permission as last answered; asks the system when no answer was kept.
     */
    public final boolean isGranted(String permission) {
        Integer state = permissionStates.get(permission);
        if (state == null) {
            return hasPermission(permission);
        }
        return state == PackageManager.PERMISSION_GRANTED;
    }

    public final void request(Activity activity) {
        request(activity, REQUEST_CODE_STATEMENT);
    }

    public void requestPermissions(Activity activity) {
        request(activity, REQUEST_CODE);
    }

    /**
     * Asks for the added permissions that are not held yet. When all are held, the listener hears
     * so at once. A CordovaPlugin listener gets the answer through Cordova, which hands results
     * only to plugins that asked through it.
     */
    public final void request(Activity activity, int requestCode) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String[] asked = permissions.toArray(new String[0]);
            int[] results = new int[asked.length];
            for (int i = 0; i < asked.length; i++) {
                results[i] = isGranted(asked[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            DiagnosticEventListener current = listener;
            if (current != null) {
                current.onRequestPermissionsResultCompleted(requestCode, asked, results);
            }
            return;
        }
        String[] asked = missing.toArray(new String[0]);
        if (listener instanceof CordovaPlugin && ((CordovaPlugin) listener).cordova != null) {
            CordovaPlugin plugin = (CordovaPlugin) listener;
            plugin.cordova.requestPermissions(plugin, requestCode, asked);
        } else {
            ActivityCompat.requestPermissions(activity, asked, requestCode);
        }
    }
}
