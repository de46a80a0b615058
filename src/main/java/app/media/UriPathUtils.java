/*
 * Reads a file path from the DATA column of the first row that a content query returns.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public final class UriPathUtils {

    public static String getDataColumn(Uri uri, String where, Context context) {
        String filePath = null;
        // A null projection asks for all columns, and where is used as the selection with no
        // arguments.
        Cursor cursor = context.getContentResolver().query(uri, null, where, null, null);
        if (cursor != null) {
            try {
                // A null cursor or an empty result gives null. The cursor is closed in every case
                // once it is obtained.
                if (cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    filePath = cursor.getString(idx);
                }
            } finally {
                cursor.close();
            }
        }
        return filePath;
    }
}
