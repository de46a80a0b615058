package androidx.constraintlayout.solver;

import java.io.File;

/**
 * The app's own file helper (shrinker-named package; not androidx's class).
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }
}
