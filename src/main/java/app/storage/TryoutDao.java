/*
 * Reads the trial record from the try_out table, which is the row with the fixed dpkg_id
 * ANY_DIAGNOSIS_PACKAGE, along with its package id and its times count.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;

import com.draronex.appcore.database.TryoutModel;

public final class TryoutDao extends CachedDbAccess {

    public TryoutDao(Context ctx) { }

    //region [try_out] 诊断程序试用信息（次数）
    public final TryoutModel findTryout() {
        // Stays null when the query gives no cursor or no matching row; only the first row is
        // read, and a missing column leaves its field at the default.
        TryoutModel model = null;
        // Query
        String sql = "SELECT * FROM try_out " +
                "WHERE dpkg_id='ANY_DIAGNOSIS_PACKAGE';";
        Cursor cursor = query(sql);
        if (cursor == null) {
            return model;
        }
        if (cursor.moveToNext()) {
            model = new TryoutModel();
            int colIndex;
            // Fields
            colIndex = cursor.getColumnIndex("dpkg_id");
            if (colIndex > -1) {
                model.dpkg_id = cursor.getString(colIndex);
            }
            colIndex = cursor.getColumnIndex("times");
            if (colIndex > -1) {
                model.times = cursor.getInt(colIndex);
            }
        }
        cursor.close();
        cursor = null;
        return model;
    }
    //endregion
}
