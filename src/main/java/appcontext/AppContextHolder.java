package appcontext;

import android.app.Application;
import android.content.Context;

/**
 * Holds the running Application for code that has no Context of its own.
 * DiagnosticApplication.onCreate sets {@link #application}.
 */
public final class AppContextHolder {
    public static Application application;

    private AppContextHolder() {
    }

    public static Context getContext() {
        return application;
    }

    public static Application getApplication() {
        return application;
    }
}
