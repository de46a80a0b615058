/*
 * Opens and closes an SQLite database at a given path through ToggleRunner's start and stop cycle.
 * open() starts the runner, whose onStartChecked opens the file read-write. close() stops it, and
 * onStopChecked closes the file.
 */
package app.vehicledb;

import android.database.sqlite.SQLiteDatabase;

import com.draronex.diagnostic.common.ToggleRunner;

public final class SqliteConnection extends ToggleRunner {

    public String path;
    public SQLiteDatabase database;

    public SqliteConnection(String connectionString) {
        super(0);
        this.path = connectionString;
    }

    public boolean isOpen() {
        // True only when the runner is started and the database is open.
        return isStarted() && database != null && database.isOpen();
    }

    public boolean open() {
        return startAndReport();
    }

    public void close() {
        stop();
    }

    @Override
    public void onStartChecked() {
        if (database == null || !database.isOpen())
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public void onStopChecked() {
        if (database != null && database.isOpen())
            database.close();
    }
}
