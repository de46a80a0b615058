package mime;

import android.util.Log;

/**
 * Debug logging of the mime.types parser, on when the "MimeTypes" log tag is enabled for DEBUG.
 */
public final class LogSupport {
    private static final String TAG = "MimeTypes";

    private LogSupport() {
    }

    public static boolean isLoggable() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
