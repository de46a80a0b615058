/*
 * Copies .bin files from the app assets into binDir, skipping any whose local copy already has a
 * version at least as high as the asset's. For each file that already exists locally it records
 * the kept version in binVersions. Subclasses must set binDir, and may set binVersions, before
 * calling copyBinsFromAssets.
 */
package valravio;

import android.content.res.AssetManager;

import app.loader.DiagnosticLoader;
import app.archive.FileUtils;

import com.draronex.diagnostic.common.WorkerMachine;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public abstract class BinAssetsBase extends WorkerMachine {

    public HashMap<String, String> binVersions;
    public String binDir;

    public final void copyBinsFromAssets(String[] files, AssetManager assetManager) {
        int fileLen = files.length;
        for(int i = 0; i < fileLen; ++i) {
            String filePath = files[i];
            if (this.isBinFile(filePath)) {
                boolean needed = false;
                short assetVersion;
                if (new File(this.binDir, filePath).exists()) {
                    short localVersion = DiagnosticLoader.readVersionFromFile(filePath, this.binDir + File.separator + filePath);
                    assetVersion = DiagnosticLoader.readVersionFromAssets(filePath);
                    // E.g. local 5 and asset 3 keeps the local file and records 5; local 2 and
                    // asset 3 copies the asset and records 3.
                    needed = localVersion >= assetVersion;

                    // Key form: a.bin becomes A_VCI.
                    String binName = filePath.replace(".bin", "_VCI").toUpperCase(Locale.ENGLISH);
                    if (this.binVersions != null) {
                        this.binVersions.put(binName, String.valueOf(needed ? localVersion : assetVersion));
                    }

                    if (needed) {//如果本地的版本号不小于assets的版本号
                        continue;
                    }
                }
                // Reached when the file is missing locally or is older; a file that was missing
                // gets no binVersions entry.
                FileUtils.copyAssetToFile(assetManager, filePath, this.binDir, filePath);
            }
        }
    }

    /**
     * Matches only the all-lowercase or all-uppercase extension, so a mixed-case name such as
     * x.Bin is not treated as a bin file.
     */
    public final boolean isBinFile(String file) {
        return file.endsWith(".bin") || file.endsWith(".BIN");
    }
}
