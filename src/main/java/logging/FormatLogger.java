package logging;

import android.util.Log;

import app.util.AppLogger;

import java.util.Locale;

/**
 * Format logger: each message is String.format(format, args) (the first argument is usually the
 * caller's name, for a leading "%s") and goes to logcat under the tag "Logger2".
 */
public final class FormatLogger {
    public static final String TAG = "Logger2";

    private FormatLogger() {
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void print(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void log(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    /**
     * Logs at the named level (VERBOSE, DEBUG, INFO, WARN or WARING, ERROR); with toFile the
     * message also goes to the app's log file through AppLogger.
     */
    public static void logWithTag(String level, boolean toFile, String format, Object... args) {
        String message = format(format, args);
        Log.println(priority(level), TAG, message);
        if (toFile) {
            AppLogger.LoggerHolder.INSTANCE.enqueue(message);
        }
    }

    private static int priority(String level) {
        switch (level == null ? "" : level.toUpperCase(Locale.ENGLISH)) {
            case "VERBOSE":
                return Log.VERBOSE;
            case "INFO":
                return Log.INFO;
            case "WARN":
            case "WARING":
            case "WARNING":
                return Log.WARN;
            case "ERROR":
                return Log.ERROR;
            default:
                return Log.DEBUG;
        }
    }

    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        return String.format(Locale.ENGLISH, format, args);
    }
}
