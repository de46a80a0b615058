package androidx.constraintlayout.solver;

import com.peldatix.JavascriptEvent;

/**
 * The app's own helper (shrinker-named; not androidx's class): a front-end event with a code.
 */
public final class b {
    private b() {
    }

    public static <T> JavascriptEvent<T> a(String code) {
        JavascriptEvent<T> event = new JavascriptEvent<>();
        event.setCode(code);
        return event;
    }
}
