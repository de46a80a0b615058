package androidx.core.graphics;

import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.settings.ClientConfigStorage;

/**
 * The app's own callback (shrinker-named; not androidx's class).
 */
public final class a_2 {
    /**
     * Handed to ClientConfigStorage.syncClientConfig: when the stored package configuration
     * changes, the local package tree is loaded again, so that packages now marked delete, hide
     * or expire drop out of it (LocalPackageCache filters the tree by that configuration).
     */
    public static final ClientConfigStorage.ConfigChangedCallback a = () -> {
        DiagnosticAppManager manager = DiagnosticAppManager.instance;
        if (manager != null && manager.packageCache != null) {
            manager.packageCache.reload();
        }
    };

    private a_2() {
    }
}
