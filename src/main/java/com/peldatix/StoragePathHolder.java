/*
 * Reads the location file path once in the constructor and keeps it in storagePath, so a path that
 * changes later needs a new holder.
 */
package com.peldatix;

import android.content.Context;

import diagnosis.paths.LocationPaths;

public final class StoragePathHolder {

    public static StoragePathHolder instance;

    public StoragePathHolder(Context context) {
        this.storagePath = LocationPaths.getLocationFilePath(context);
    }

    public String storagePath;
}
