package androidx.appcompat.view;

/**
 * The app's own string helper (shrinker-named; not androidx's class).
 */
public final class a_2 {
    private a_2() {
    }

    public static String c(String a, String b) {
        return a + b;
    }
}
