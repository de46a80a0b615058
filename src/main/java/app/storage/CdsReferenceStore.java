/*
 * Stores string values in a SQLite table in cdsref.db, keyed by a path and an item name, and reads
 * them back for one path. The constructor opens the database through the nested helper and creates
 * the table itself, because the helper's create and upgrade hooks are empty. saveReferences writes
 * a batch, getReferences returns the item-to-value pairs for a path and countReferences counts
 * them. All three go through getDatabase, which reopens the connection if it has been closed.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.HashMap;

public final class CdsReferenceStore {
    public SQLiteDatabase database = null;
    public CdsReferenceDbHelper helper;

    public CdsReferenceStore(@Nullable Context context) {
        this.helper = new CdsReferenceDbHelper(context);
        SQLiteDatabase db = this.helper.getWritableDatabase();
        this.database = db;
        try {
            // IF NOT EXISTS lets this run on every construction; the composite primary key is what
            // lets the REPLACE in saveReferences overwrite an existing path and item instead of
            // adding a second row.
            db.execSQL("CREATE TABLE IF NOT EXISTS cds_tab_reference(cds_path VARCHAR NOT NULL,cds_item VARCHAR NOT NULL,cds_ref_value VARCHAR,CONSTRAINT PK_path_item PRIMARY KEY(cds_path,cds_item));");
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    public final SQLiteDatabase getDatabase() {
        SQLiteDatabase db = this.database;
        if (db == null || !db.isOpen()) {
            this.database = this.helper.getWritableDatabase();
        }
        return this.database;
    }

    /**
     * Returns false for a null or empty array without opening the database, and true only when the
     * whole batch was committed.
     */
    public final boolean saveReferences(CdsReference[] references) {
        if (references == null || references.length <= 0 || this.helper == null) {
            return false;
        }
        SQLiteDatabase db = getDatabase();
        try {
            try {
                // REPLACE removes any row with the same path and item before inserting, so saving
                // ("a","x","1") and then ("a","x","2") leaves one row whose value is "2".
                SQLiteStatement replaceStmt = db.compileStatement("REPLACE INTO cds_tab_reference(cds_path,cds_item,cds_ref_value) VALUES(?,?,?);");
                // The batch is one transaction. bindString throws on a null field, so a reference
                // with a null path, item or value ends the transaction without
                // setTransactionSuccessful, none of the batch is kept, and the method returns
                // false.
                db.beginTransaction();
                try {
                    for (CdsReference reference : references) {
                        replaceStmt.bindString(1, reference.path);
                        replaceStmt.bindString(2, reference.item);
                        replaceStmt.bindString(3, reference.value);
                        replaceStmt.executeInsert();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    replaceStmt.close();
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * An empty or null path returns an empty map without querying; a failing query is logged and
     * returns whatever rows were read before it.
     */
    public final HashMap<String, String> getReferences(String cdsPath) {
        HashMap<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(cdsPath)) {
            return result;
        }
        SQLiteDatabase db = getDatabase();
        try {
            try {
                Cursor cursor = db.rawQuery("SELECT cds_item,cds_ref_value FROM cds_tab_reference WHERE cds_path=?;", new String[]{cdsPath});
                while (cursor.moveToNext()) {
                    result.put(cursor.getString(0), cursor.getString(1));
                }
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * Returns 0 when no row matches or the query fails.
     */
    public final int countReferences(String cdsPath) {
        int result = 0;
        SQLiteDatabase db = getDatabase();
        try {
            try {
                Cursor cursor = db.rawQuery("SELECT COUNT(1) FROM cds_tab_reference WHERE cds_path=?", new String[]{cdsPath});
                if (cursor.moveToNext()) {
                    result = cursor.getInt(0);
                }
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        } catch (Throwable t) {
            throw t;
        }
    }

    public static final class CdsReference {
        public String path;
        public String item;
        public String value;
    }

    /**
     * Version 1 with empty hooks: the table comes from the store's constructor, not from onCreate.
     */
    public final class CdsReferenceDbHelper extends SQLiteOpenHelper {
        public CdsReferenceDbHelper(Context context) {
            super(context, "cdsref.db", (SQLiteDatabase.CursorFactory) null, 1);
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public final void onCreate(SQLiteDatabase db) {
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
