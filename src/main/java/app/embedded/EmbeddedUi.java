/*
 * Locates the UI package bundled in the app's assets and reads its version from the asset's name.
 * findEmbeddedDir scans the top level of the assets for a fixed prefix. loadEmbeddedUi passes that
 * name and the host's install directory to FileUtils.copyAssetOverwrite, and every version getter
 * parses the same name. The host must be a DiagnosticAppManager, because each method casts it to
 * reach the context and local configuration.
 */
package app.embedded;

import android.text.TextUtils;

import app.archive.FileUtils;
import com.draronex.appcore.DiagnosticAppManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class EmbeddedUi {
    public Object host;

    /**
     * Synchronized so two callers on one instance never run the copy at once; any exception from
     * the lookup or the copy is logged and yields the empty string.
     */
    public final synchronized String loadEmbeddedUi() {
        String packageFile = "";

        try {
            String embedFile = this.findEmbeddedDir();
            packageFile = FileUtils.copyAssetOverwrite(((DiagnosticAppManager) host).context, embedFile,
                    ((DiagnosticAppManager) host).localConfigManager.installDir);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return packageFile;
    }

    public final String findEmbeddedDir() {
        String prefix = "embededui";
        String dir = "";

        try {
            // Only the asset root is listed, so a matching entry inside a subfolder is not found;
            // an empty or unreadable listing gives the empty string.
            String[] files = ((DiagnosticAppManager) host).context.getAssets().list("");
            if(files != null && files.length != 0) {
                String[] items = files;
                int count = files.length;

                // the last matching asset wins
                for(int i = 0; i < count; ++i) {
                    String item = items[i];
                    if(item.startsWith(prefix)) {
                        dir = item;
                    }
                }
            } else {
                dir = "";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return dir;
    }

    public EmbeddedUi(DiagnosticAppManager host) {
        this.host = host;
        new ArrayList<String>();
        new AtomicBoolean(false);
    }

    /** The version of the UI built into the assets (getEmbeddedVersion). */
    public final String getBuiltinUiVersion() {
        return getEmbeddedVersion();
    }

    /**
     * Reports the same embedded value, as do getCurrentUiVersion and getCurrentVersion below.
     */
    public final String getLatestUiVersion() {
        return getEmbeddedVersion();
    }

    public final String getCurrentUiVersion() {
        return getEmbeddedVersion();
    }

    public final String getCurrentVersion() {
        return getEmbeddedVersion();
    }

    public final String getEmbeddedVersion() {
        String embded = findEmbeddedDir();
        if(TextUtils.isEmpty(embded)) {
            return "";
        }

        // asset name is "<prefix>_<version>..."
        String[] subs = embded.split("_");
        if(subs != null && subs.length > 1) {
            String ver = subs[1];
            if(ver.toLowerCase(Locale.ENGLISH).startsWith("v")) {
                ver = ver.substring(1);
            }

            return ver;
        }

        return "";
    }
}
