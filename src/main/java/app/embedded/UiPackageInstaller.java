/*
 * Unpacks a UI package archive into the app's internal UI directory and records the newest
 * installed package in the saved profile. installPackage extracts the archive and then calls
 * loadManifest, which reads manifest.json from the latest folder in the install directory and
 * stores it, with that folder's path, as the profile's UI package. exists and prepareUi compare a
 * wanted version against that stored record. On a failed install, the recorded package is what
 * decides which folders survive.
 */
package app.embedded;

import android.content.Context;
import android.text.TextUtils;

import app.archive.ArchiveUtils;
import app.archive.FileUtils;
import com.alibaba.fastjson.JSON;
import com.draronex.settings.ProfileManager;
import com.draronex.settings.UIPackage;
import diagnosis.paths.UiPaths;

import java.io.File;
import java.io.IOException;

public final class UiPackageInstaller {
    public ProfileManager settings;
    public Context context;
    public String installDir;

    public UiPackageInstaller(Context context, ProfileManager settings) {
        this.context = context;
        this.installDir = UiPaths.getInternalUiDir(context);
        this.settings = settings;
    }

    /**
     * Returns true only after extraction and manifest loading both finish; the archive is then
     * deleted, and a failure to delete it does not change the result.
     */
    public final boolean installPackage(String packageFile) {
        try {
            if(!FileUtils.exists(installDir)) {
                FileUtils.makeDirectories(installDir);
            }

            try {
                if (!ArchiveUtils.extractZip(packageFile, installDir, null)) {
                    throw new IOException("can't extract " + packageFile);
                }
                // An exception thrown here also leads into the rollback below, the same as a
                // failed extraction.
                loadManifest();
            } catch (Exception ex) {
                // extraction failed: keep only the previously installed package
                try {
                    UIPackage prevPkg = settings.getUiPackage2();
                    // With no package on record there is nothing to keep, so the whole install
                    // directory is removed.
                    if(prevPkg == null) {
                        FileUtils.deleteDirectory(installDir);
                        return false;
                    }

                    // A subfolder is kept only if its path string equals the recorded package
                    // path; the method reports failure even after this cleanup succeeds.
                    File[] dirs = (new File(installDir)).listFiles(new DirectoryFilter());
                    if(dirs != null && dirs.length > 0) {
                        for(File dir : dirs) {
                            if(!dir.getPath().equals(prevPkg.getPath())) {
                                FileUtils.deleteDirectory(dir.getAbsolutePath());
                            }
                        }
                    }

                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            try {
                FileUtils.deletePath(packageFile);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * True when the UI package on record is the given version and its folder is there.
     */
    public final boolean exists(String version) {
        UIPackage pkg = settings.getUiPackage2();
        return pkg != null && !TextUtils.isEmpty(version) && version.equals(pkg.getVersionName())
                && FileUtils.exists(pkg.getPath());
    }

    /**
     * Reads the manifest of the newest installed UI again, then tells whether it is the given
     * version.
     */
    public final boolean prepareUi(String version) {
        // A match already on record skips rereading the manifest from disk.
        if (exists(version)) {
            return true;
        }
        loadManifest();
        return exists(version);
    }

    public final void loadManifest() {
        // Nothing is recorded when there is no installed folder, no manifest file or an empty one;
        // the previous record then stays as it was.
        String latestPath = UiPaths.findLatestFile(installDir);
        if(TextUtils.isEmpty(latestPath)) {
            return;
        }

        String manifestFile;
        // Joins with exactly one separator: "/ui/1.0" and "/ui/1.0/" both give
        // "/ui/1.0/manifest.json".
        if(latestPath.endsWith("/")) {
            manifestFile = latestPath + "manifest.json";
        } else {
            manifestFile = latestPath + "/manifest.json";
        }

        File file = new File(manifestFile);
        if(!file.exists()) {
            return;
        }

        String jsonText = FileUtils.readFileToString(file, "UTF-8");
        if(TextUtils.isEmpty(jsonText)) {
            return;
        }

        try {
            UIPackage pkg = JSON.parseObject(jsonText, UIPackage.class);
            if(pkg != null) {
                // The path comes from the folder found on disk, not from the manifest, so exists
                // can check that folder and a failed install can keep it; parse errors leave the
                // record unchanged.
                pkg.setPath(latestPath);
                settings.loadProfile(false).setUiPackage(pkg);
                settings.saveProfile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
