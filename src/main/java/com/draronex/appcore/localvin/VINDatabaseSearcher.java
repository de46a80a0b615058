package com.draronex.appcore.localvin;

import java.io.File;

public final class VINDatabaseSearcher {
    public VINDatabase database;
    /**
     * The installed database's folder; the searches walk the VIN prefix folders below it.
     */
    public File rootDir;

    public VINDatabaseSearcher(VINDatabase database) {
        this.database = database;
        this.rootDir = new File(database.getPath());
    }

    public final boolean exists(String path) {
        return new File(path).exists();
    }
}
