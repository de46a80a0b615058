/*
 * Sets up the vehicle database under a root directory. It copies vehicle.db from the app assets
 * when the file is missing and keeps a version file next to it. Both path helpers build their file
 * names from rootDir. The constructor also creates a SqliteConnection for the database path.
 * initialize and init only call ensureDatabase.
 */
package app.vehicledb;

import android.content.Context;

import app.archive.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class VehicleDatabase {

    public String rootDir;
    public Object context;
    public Object connection;

    private static final String VEHICLE_DB_FILENAME = "vehicle.db";

    public String vehicleDbPath() {
        return rootDir + File.separator + VEHICLE_DB_FILENAME;
    }

    public String versionPath() {
        return rootDir + File.separator + "version";
    }

    public void writeVersion(String version) {
        FileUtils.writeString(versionPath(), version, false, "UTF-8");
    }

    public VehicleDatabase() {
    }

    public VehicleDatabase(Context context, String rootDir) {
        this.context = context;
        this.rootDir = rootDir;

        // Trims one trailing separator, so "/data/x/" still gives "/data/x/vehicle.db".
        if (this.rootDir.endsWith(File.separator))
            this.rootDir = rootDir.substring(0, this.rootDir.length() - 1);

        this.connection = new SqliteConnection(vehicleDbPath());
    }

    /** Puts the vehicle database in place (from the assets if missing); see ensureDatabase. */
    public String initialize() {
        return ensureDatabase();
    }

    public String init() {
        return ensureDatabase();
    }

    /**
     * Returns the database path, or an empty string when copying from the assets fails.
     */
    public String ensureDatabase() {
        String dbPath = vehicleDbPath();
        File file = new File(dbPath);

        if (!file.exists()) {
            File dir = file.getParentFile();

            if (!dir.exists())
                dir.mkdirs();

            try {
                // 将在assets文件夹下的vehicle.db写入存储位置
                InputStream inputStream = ((Context) context).getAssets().open(VEHICLE_DB_FILENAME);
                dbPath = FileUtils.writeStreamToFile(inputStream, dbPath);
                inputStream.close();

                writeVersion("2.7.1");
            } catch (IOException e) {
                dbPath = "";
            }
        }

        // Writes the version file when it is missing, even if the database already existed.
        if (!(new File(versionPath())).exists()) {
            writeVersion("2.7.1");
        }

        return dbPath;
    }
}
