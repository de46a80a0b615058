package androidx.constraintlayout.solver;

import java.io.File;

/**
 * The app's own path helpers (shrinker-named; not androidx's class).
 */
public final class a_2 {
    private a_2() {
    }

    public static String a(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static boolean b(String path) {
        return new File(path).exists();
    }
}
