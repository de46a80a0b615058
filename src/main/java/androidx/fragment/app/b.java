package androidx.fragment.app;

/**
 * The app's own string helper (shrinker-named; not androidx's class).
 */
public final class b {
    private b() {
    }

    public static String b(StringBuilder sb, String a, String b, String c) {
        return sb.append(a).append(b).append(c).toString();
    }
}
