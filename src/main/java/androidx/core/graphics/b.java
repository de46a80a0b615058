package androidx.core.graphics;

/**
 * The app's own string helper (shrinker-named; not androidx's class).
 */
public final class b {
    private b() {
    }

    public static String b(String a, String b, String c) {
        return a + b + c;
    }
}
