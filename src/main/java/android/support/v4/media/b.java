package android.support.v4.media;

/**
 * The app's own string-building helpers (shrinker-named; not the support library's class).
 */
public final class b {
    private b() {
    }

    /** Drops count characters from the end of s, keeping those from start on. */
    public static String c(String s, int count, int start) {
        return s.substring(start, s.length() - count);
    }

    public static StringBuilder d(String s) {
        return new StringBuilder(s);
    }

    public static void e(StringBuilder sb, String a, String b, String c) {
        sb.append(a).append(b).append(c);
    }
}
