/*
 * Turns the URI carried by a picked-content intent into a filesystem path by asking a content
 * provider for the file's data column. getPathFromIntent chooses which URI and selection to query
 * from the URI's form, and queryFilePath runs that query through the activity's content resolver.
 * URIs it does not recognise give null.
 */
package media;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public final class UriPathResolver {
    public final Activity activity;
    public final MediaCallback callback;
    public android.net.Uri uri;

    public UriPathResolver(Activity activity, MediaCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public final String getPathFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        String path = null;
        Uri uri = intent.getData();
        // For media documents, the part of the id after the colon selects the _id row in the
        // external images table. For download documents, the whole id is parsed as a number and
        // appended to the public downloads URI. Documents from any other authority give null.
        if (DocumentsContract.isDocumentUri(activity, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                final String selection = "_id=" + docId.split(":")[1];
                path = queryFilePath(uri, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                path = queryFilePath(uri, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            path = queryFilePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        }
        return path;
    }

    /**
     * Returns the DATA column of the first matching row, or null when the provider returns no
     * cursor or no rows. The cursor is closed even if reading it throws.
     */
    public final String queryFilePath(Uri uri, String selection) {
        Cursor cursor = activity.getContentResolver().query(uri, null, selection, null, null);
        String path = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                }
            } finally {
                cursor.close();
            }
        }
        return path;
    }
}
