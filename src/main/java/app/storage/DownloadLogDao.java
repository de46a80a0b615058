/*
 * Deletes download_log rows by Guid through a compiled statement with a bound parameter.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class DownloadLogDao extends CachedDbAccess {

    public DownloadLogDao(Context ctx) { }

    //region [download_log] 按Guid删除记录
    public final int deleteByGuid(String guid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql;
        SQLiteStatement stmt;
        sql = "DELETE FROM download_log WHERE Guid = ?";
        stmt = db.compileStatement(sql);
        try {
            stmt.bindString(1, guid);
            // Returns how many rows were removed, 0 when no row has that Guid; the finally closes
            // the statement even when execution throws.
            return stmt.executeUpdateDelete();
        } finally {
            stmt.close();
        }
    }
    //endregion
}
