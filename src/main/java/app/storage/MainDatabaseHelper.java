/*
 * Opens main.db at schema version 9 and creates or migrates its tables. onCreate builds the whole
 * current schema in one pass, and onUpgrade replays every migration step from the stored version
 * onward, so both paths end with the same tables. The unknown_vin and _IBM builders are used by
 * both paths, and the _IBM columns come from the fields of IDMMappingModel by reflection.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.draronex.appcore.database.IDMMappingModel;

import java.lang.reflect.Field;

public final class MainDatabaseHelper extends SQLiteOpenHelper {
    public MainDatabaseHelper(@Nullable Context context) {
        // A version above 9 makes SQLiteOpenHelper call onUpgrade with the stored number. A new
        // step needs a case at the end of onUpgrade and the same DDL in onCreate, because fresh
        // installs never run onUpgrade.
        super(context, "main.db", (SQLiteDatabase.CursorFactory) null, 9);
        Log.d("Database", ">>>>>>>>>>>>>>>>>>Creating a database:main.db");
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The cases have no break, so execution falls through from the stored version to the end:
        // a database at version 5 runs the steps for 5, 6, 7 and 8.
        switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE diag_report ADD COLUMN vehSysId INTEGER;");
            case 2:
                db.execSQL("ALTER TABLE diag_report ADD COLUMN diag_path VARCHAR;");
            case 3:
                db.execSQL("ALTER TABLE diag_report ADD COLUMN thirdsynced BOOLEAN;");
            case 4:
                createUnknownVinTable(db);
            case 5:
                createIdmTable(db);
            case 6:
                // On a database that has just passed case 4, unknown_vin already exists. IF NOT
                // EXISTS then skips the table, and the index statements fail inside
                // createUnknownVinTable and are logged there.
                db.execSQL("DROP TABLE IF EXISTS auto_scanner_vin_table;");
                createUnknownVinTable(db);
            case 7:
                db.execSQL("CREATE TABLE IF NOT EXISTS diag_biz_data (Guid VARCHAR PRIMARY KEY ON CONFLICT ROLLBACK,BusinessType    VARCHAR NOT NULL,BusinessKey     VARCHAR NOT NULL,BusinessData    BLOB NOT NULL,AccountFlag     INTEGER NOT NULL,UpdateTime      INTEGER NOT NULL,CreateTime      INTEGER NOT NULL);");
            case 8:
                db.execSQL("CREATE TABLE IF NOT EXISTS download_log (Guid VARCHAR PRIMARY KEY ON CONFLICT ROLLBACK,ResType          VARCHAR,ResCode          VARCHAR,OSVersion        VARCHAR,AppVersion       VARCHAR,FileSize         INTEGER,FilePath         VARCHAR,Result           VARCHAR,ResultCode       VARCHAR,ResultMsg        VARCHAR,DownloadUrl      VARCHAR,DownloadBegin    INTEGER,DownloadEnd      INTEGER,DownloadSpeed    INTEGER,DownloadSize     INTEGER,DownloadIndex    INTEGER,SyncState        INTEGER);");
                return;
            default:
                return;
        }
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(SQLiteDatabase db) {
        // The column list already contains vehSysId, diag_path and thirdsynced, which onUpgrade
        // adds with ALTER for older databases, so a new database matches a fully upgraded one.
        db.execSQL("CREATE TABLE IF NOT EXISTS diag_report (report_id  INTEGER PRIMARY KEY ON CONFLICT ROLLBACK AUTOINCREMENT,rep_guid   VARCHAR,category   VARCHAR,vehicle    VARCHAR,packagename    VARCHAR,time       INTEGER NOT NULL,duration   INTEGER,sawn       BOOLEAN,synced     BOOLEAN,thirdsynced  BOOLEAN,state      VARCHAR,content    BLOB,trace_file VARCHAR,att_file1  VARCHAR,att_file2  VARCHAR,att_file3  VARCHAR,remarks    VARCHAR,pack_id    VARCHAR NOT NULL,pack_ver   VARCHAR NOT NULL,app_ver    VARCHAR NOT NULL,ui_ver     VARCHAR NOT NULL,model      VARCHAR NOT NULL,bill_order VARCHAR,cust_name  VARCHAR,cust_email VARCHAR,cust_tel   VARCHAR,cust_addr  VARCHAR,vehSysId   INTEGER,diag_path  VARCHAR);");
        // Each index has its own try, so a failure is only logged. Otherwise the exception would
        // leave onCreate and the database would not be created.
        try {
            db.execSQL("CREATE INDEX index_report_time ON diag_report(time);");
        } catch (Exception ex) {
            Log.d("Database", ex.getMessage());
            ex.printStackTrace();
        }
        try {
            db.execSQL("CREATE INDEX index_report_synced ON diag_report(synced);");
        } catch (Exception ex2) {
            Log.d("Database", ex2.getMessage());
            ex2.printStackTrace();
        }
        try {
            db.execSQL("CREATE INDEX index_report_rep_guid ON diag_report(rep_guid);");
        } catch (Exception ex3) {
            Log.d("Database", ex3.getMessage());
            ex3.printStackTrace();
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS try_out (dpkg_id    VARCHAR PRIMARY KEY ON CONFLICT ROLLBACK,times      INTEGER);");
        createUnknownVinTable(db);
        createIdmTable(db);
        db.execSQL("CREATE TABLE IF NOT EXISTS diag_biz_data (Guid VARCHAR PRIMARY KEY ON CONFLICT ROLLBACK,BusinessType    VARCHAR NOT NULL,BusinessKey     VARCHAR NOT NULL,BusinessData    BLOB NOT NULL,AccountFlag     INTEGER NOT NULL,UpdateTime      INTEGER NOT NULL,CreateTime      INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS download_log (Guid VARCHAR PRIMARY KEY ON CONFLICT ROLLBACK,ResType          VARCHAR,ResCode          VARCHAR,OSVersion        VARCHAR,AppVersion       VARCHAR,FileSize         INTEGER,FilePath         VARCHAR,Result           VARCHAR,ResultCode       VARCHAR,ResultMsg        VARCHAR,DownloadUrl      VARCHAR,DownloadBegin    INTEGER,DownloadEnd      INTEGER,DownloadSpeed    INTEGER,DownloadSize     INTEGER,DownloadIndex    INTEGER,SyncState        INTEGER);");
    }

    /**
     * The indexes have no IF NOT EXISTS, so a second call on the same database throws at CREATE
     * INDEX. The catches log this, so calling the method again does not throw.
     */
    public final void createUnknownVinTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS unknown_vin (reg_id    INTEGER PRIMARY KEY ON CONFLICT ROLLBACK AUTOINCREMENT,time      INTEGER NOT NULL,vin       VARCHAR NOT NULL,ver       VARCHAR NOT NULL);");
        try {
            db.execSQL("CREATE INDEX index_time ON unknown_vin(time);");
        } catch (Exception ex) {
            Log.d("Database", ex.getMessage());
            ex.printStackTrace();
        }
        try {
            db.execSQL("CREATE INDEX index_vin ON unknown_vin(vin);");
        } catch (Exception ex2) {
            Log.d("Database", ex2.getMessage());
            ex2.printStackTrace();
        }
    }

    /**
     * After the autoincrement _ID key, each declared field becomes a column named after it:
     * VARCHAR for String, INTEGER for Integer or int, BIT for boolean. Any other type, Boolean
     * included, gives a column with no declared type, which SQLite accepts. A model with a String
     * name and an int count would give "...AUTOINCREMENT,name VARCHAR,count INTEGER)".
     */
    public final void createIdmTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS _IBM");
        sb.append(" (");
        sb.append("_ID INTEGER PRIMARY KEY ON CONFLICT ROLLBACK AUTOINCREMENT");
        // getDeclaredFields includes static and private fields and has no guaranteed order, so the
        // column order is whatever order the runtime returns.
        Field[] fields = IDMMappingModel.class.getDeclaredFields();
        for (Field field : fields) {
            sb.append(",");
            sb.append(field.getName());
            if (field.getType() == String.class) {
                sb.append(" VARCHAR");
            } else if (field.getType() == Integer.class || field.getType() == Integer.TYPE) {
                sb.append(" INTEGER");
            } else if (field.getType() == Boolean.TYPE) {
                sb.append(" BIT");
            }
        }
        sb.append(")");
        db.execSQL(sb.toString());
    }
}
