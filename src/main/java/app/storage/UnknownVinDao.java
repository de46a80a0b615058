/*
 * Maps one cursor row of unknown-VIN data into an UnknownVinModel.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;

import com.draronex.appcore.database.UnknownVinModel;

public final class UnknownVinDao extends CachedDbAccess {

    public UnknownVinDao(Context ctx) { }

    //region 读取未知VIN记录
    public final UnknownVinModel readUnknownVin(Cursor cursor) {
        // Reads the current row without moving or closing the cursor, which stays the caller's
        // job; a column found by name fills its field, a missing one leaves the default, and time
        // is read as an int.
        UnknownVinModel model = new UnknownVinModel();
        int colIndex;
        // Fields
        colIndex = cursor.getColumnIndex("reg_id");
        if (colIndex > -1)
            model.reg_id = cursor.getInt(colIndex);
        colIndex = cursor.getColumnIndex("ver");
        if (colIndex > -1)
            model.ver = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("time");
        if (colIndex > -1)
            model.time = cursor.getInt(colIndex);
        colIndex = cursor.getColumnIndex("vin");
        if (colIndex > -1)
            model.vin = cursor.getString(colIndex);
        return model;
    }
    //endregion
}
