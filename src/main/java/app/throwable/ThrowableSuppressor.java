/*
 * Attaches a suppressed exception to its cause. Throwable.addSuppressed is used when the Android
 * API level is unknown or at least 19, and the base class handles older levels. The level is read
 * once, by reflection, when SdkVersion is first loaded.
 */
package app.throwable;

import kotlin.jvm.internal.Intrinsics;

public class ThrowableSuppressor extends throwable.ThrowableSuppressor {
    @Override
    public final void addSuppressed(Throwable cause, Throwable exception) {

        Intrinsics.checkNotNull(cause, "cause");
        Intrinsics.checkNotNull(exception, "exception");
        // Example: SDK_INT 18 goes to the base class. 19 or above, or null when not running on
        // Android, uses Throwable.addSuppressed.
        if ((SdkVersion.SDK_INT != null && SdkVersion.SDK_INT < 19) ? false : true) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }

    public static final class SdkVersion {

        public static final Integer SDK_INT = getApiLevel();

        private static Integer getApiLevel() {

            Integer value = null;
            try {
                Class<?> cls = Class.forName("android.os.Build$VERSION");
                Object sdkInt = cls.getField("SDK_INT").get(null);
                if (sdkInt instanceof Integer) {
                    value = (Integer) sdkInt;
                }
            } catch (Throwable e) {
                // SDK level not available, treated as unknown
            }
            // A lookup failure, a non-Integer value, or a value of zero or below all give null,
            // which means unknown.
            return value == null || value <= 0 ? null : value;
        }
    }
}
