/*
 * Builds a map from brand folder name to the first versioned vehicle folder found under the
 * "Vehicles" folder of the cache packs directory. refresh always clears the map first and scans
 * only when the device check or the package-suffix check passes. scanDirectory walks each brand
 * folder depth-first and records a folder named "V" plus a number as a PackageEntry. Entries with
 * the same brand name overwrite each other, so the last one found wins.
 */
package app.profile;

import android.text.TextUtils;


import com.draronex.diagnostic.common.AppConstants;
import com.draronex.diagnostic.common.DeviceUtils;
import com.draronex.diagnostic.common.DisplayUtils;

import diagnosis.paths.DiagnosisPaths;

import appcontext.AppContextHolder;

import pinyin.ArrayUtils;

import java.io.File;
import java.util.HashMap;

public final class VehicleScanner {
    /**
     * Holds the outcome of the last refresh's device check; while it is false the map stays empty.
     */
    public boolean enabled = false;
    public HashMap<String, PackageEntry> vehicles = new HashMap<String, PackageEntry>();

    public final void refresh() {
        vehicles.clear();
        enabled = AppConstants.isSmartBtDevice()
                || TextUtils.equals(DeviceUtils.getPackageSuffix(AppContextHolder.getContext()), "XTOOLANYSCAN");
        if (!enabled)
            return;
        File vehiclesRoot = new File(
                new StringBuilder(DiagnosisPaths.getCachePacksDir(AppContextHolder.getContext())).append(File.separator).append("Vehicles").toString()
        );
        if (!vehiclesRoot.exists()) {
            return;
        }
        // Only the directories directly under Vehicles start a scan; they are never recorded
        // themselves.
        File[] brandFolders = vehiclesRoot.listFiles(File::isDirectory);
        for (File brandFolder : brandFolders) {
            scanDirectory(brandFolder);
        }
    }

    public final void scanDirectory(final File directory) {
        if (!directory.isDirectory()) {
            return;
        }
        final File[] subFolders = directory.listFiles(DirectoryFilter.directories);
        if (ArrayUtils.isEmpty(subFolders)) {
            return;
        }
        for (final File subFolder : subFolders) {
            final String folderName = subFolder.getName();
            // The brand name is the matched folder's parent, which is the directory being scanned.
            // So Vehicles/BrandA/V12 records "BrandA", but Vehicles/BrandA/Sub/V3 records "Sub".
            if (folderName.startsWith("V") && DisplayUtils.isNumeric(folderName.substring(1))) {
                final String brandName = subFolder.getParentFile().getName();
                this.vehicles.put(
                        brandName,
                        new PackageEntry(brandName, folderName, subFolder.getAbsolutePath())
                );
                // After a match, later siblings are not visited and the matched folder is not
                // descended into. Earlier non-matching siblings have already been searched
                // recursively, and listFiles order decides which folder counts as first.
                break;
            }
            scanDirectory(subFolder);
        }
    }

}
