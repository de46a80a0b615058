/*
 * Builds the registry of diagnostic packages by walking a directory tree for version directories
 * below a Vehicles directory. It parses each one and puts the result into the inherited packages
 * map by application id. The scan removes leftovers flagged by partial-install and unzip marker
 * files instead of loading them, and logs packages whose text looks garbled to an error file.
 * loadPackages then gives dependent packages the entry assembly of a loaded dependency. It also
 * merges resource packages kept as JSON in a FileCache, which onPackageAdded and onPackageUpdated
 * keep current. The constructor loads that JSON and sets the culture the scan reads.
 */
package com.draronex.diagnostic.dpack.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.FileCache;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.ProfileManager;

import appcontext.AppContextHolder;

import app.archive.FileUtils;
import app.profile.PackageRegistry;
import app.diagnostic.packages.DiagnosticPackageParser;
import app.diagnostic.packages.VersionDirComparator;
import app.util.DebugFlag;
import pinyin.ArrayUtils;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public final class FilePackageCacheEx extends PackageRegistry {
    /**
     * VehiclesDirFilter matches this with contains, so with a '/' separator both "/a/Vehicles/X"
     * and "/a/VehiclesOld" pass.
     */
    public static final String VEHICLES_DIR_SUFFIX =
        new StringBuilder().append(File.separator).append("Vehicles").toString();
    private static final String KEY_RESOURCE_PACKAGE = "KEY_RESOURCE_PACKAGE";

    /**
     * The registry's packages by application id, as PackageRegistry keeps them.
     */
    private ConcurrentHashMap<String, DiagnosticPackageInfo> packageMap() {
        return (ConcurrentHashMap<String, DiagnosticPackageInfo>) this.packages;
    }
    /**
     * Resource packages by application id, mirrored to the FileCache under KEY_RESOURCE_PACKAGE;
     * null until one is loaded from storage or added.
     */
    public HashMap<String, DiagnosticPackageInfo> resourcePackages;
    public String basePath;
    public FileCache prefs;
    /**
     * Product value from the model profile, passed to every DiagnosticPackageParser along with
     * basePath.
     */
    public int prodMacro;
    public String scanDir;

    @Override
    public final void loadPackages() {
        Log.d("FilePackageCacheEx", ">>>>>>>>>>>>>Loading file...");
        String dir = this.scanDir;
        ArrayList<DiagnosticPackageInfo> loaded = new ArrayList<DiagnosticPackageInfo>();
        Log.d("FilePackageCacheEx", ">>>>>>>>>>>>>>>>>>>>>start loading\n\n\n");
        // Packages with their own entry assembly are already in the map after the scan; only those
        // without one come back in loaded.
        this.scanDirectory(dir, loaded);
        if (loaded.size() > 0) {
            for (DiagnosticPackageInfo info : loaded) {
                // The first listed dependency already in the map lends its entry assembly, and
                // later ones are not checked. Because loaded packages enter the map one by one, a
                // dependency that is itself in loaded is found only if it came earlier in the
                // list.
                if (info.getDependencies() != null && info.getDependencies().length > 0) {
                    for (String dependency : info.getDependencies()) {
                        if (!packageMap().containsKey(dependency)) continue;
                        DiagnosticPackageInfo dependencyInfo = (DiagnosticPackageInfo) packageMap().get(dependency);
                        info.setEntryAssembly(dependencyInfo.getEntryAssembly());
                        break;
                    }
                }
                // A later package with the same application id replaces the earlier one.
                packageMap().put(info.getApplicationId(), info);
            }
        }
        if (this.resourcePackages != null && this.resourcePackages.size() > 0) {
            boolean changed = false;
            Iterator<Map.Entry<String, DiagnosticPackageInfo>> iterator = this.resourcePackages.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, DiagnosticPackageInfo> entry = iterator.next();
                // A persisted resource package whose id was found on disk is dropped from the
                // persisted set, so the scanned copy wins; the rest are added to the map as
                // stored.
                if (packageMap().containsKey(entry.getKey())) {
                    iterator.remove();
                    changed = true;
                    continue;
                }
                packageMap().put(entry.getKey(), entry.getValue());
            }
            // The JSON is rewritten only when an entry was dropped; otherwise the stored value is
            // left as it is.
            if (changed) {
                String json = JSON.toJSONString(this.resourcePackages);
                this.prefs.putString(KEY_RESOURCE_PACKAGE, json);
            }
        }
        loaded.clear();
        Log.d("FilePackageCacheEx", ">>>>>>>>>>>>>>>>>>>>>end loading\n\n\n");
        StringBuilder stringBuilder = new StringBuilder(">>>>>>>>>>>>>Loading result:");
        stringBuilder.append(packageMap().size());
        Log.d("FilePackageCacheEx", stringBuilder.toString());
    }

    public final void scanDirectory(String dir, ArrayList<DiagnosticPackageInfo> found) {
        // Only subdirectories whose path contains the Vehicles part are listed; a missing or
        // unreadable directory gives null and ends this branch.
        File[] files = new File(dir).listFiles(VehiclesDirFilter.instance);
        if (files == null) {
            return;
        }
        int count = files.length;
        // Entries are sorted only when there are several and the first name carries a version such
        // as "V1.23"; otherwise they stay in listFiles order.
        if (count > 1) {
            String firstName = files[0].getName();
            if (Pattern.compile("(?i)V(\\d+\\.\\d+)").matcher(firstName).find()) {
                Arrays.sort(files, VersionDirComparator.INSTANCE);
            }
        }
        String culture = this.culture;
        for (int index = 0; index < count; index++) {
            File file = files[index];
            String name = file.getName();
            String path = file.getPath();
            // An entry counts as a package version directory only when its path has "/Vehicles/"
            // and its name holds a version like "V2.10"; every other entry is walked recursively.
            if (Pattern.compile("/Vehicles/").matcher(path).find()
                    && Pattern.compile("(?i)V(\\d+\\.\\d+)").matcher(name).find()) {
                String parent = file.getParent();
                String versionDir = file.getName();
                // Siblings are checked in loop order, and when none holds the data file the
                // current entry's own name is kept.
                if (count > 1) {
                    // prefer the version directory that holds data for the current culture
                    for (File candidate : files) {
                        if (new File(candidate.getPath() + File.separator
                                + CommonUtils.localeCountry(culture) + "_DATA.MDB").exists()) {
                            versionDir = candidate.getName();
                            break;
                        }
                    }
                }
                // The partial marker sits in the vehicle directory, beside the version
                // directories.
                File partialFile = new File(new StringBuilder(parent).append(File.separator).append("Draronex.partial").toString());
                if (partialFile.exists()) {
                    // An empty marker, or one naming a path that no longer exists, does not block
                    // loading.
                    String partialPath = FileUtils.readFileToString(partialFile, "");
                    // a leftover partial install is removed instead of loaded
                    if (!TextUtils.isEmpty(partialPath) && new File(partialPath).exists()) {
                        FileUtils.deleteDirectory(partialPath);
                        FileUtils.deleteFile(partialFile.getPath());
                        continue;
                    }
                }
                String vehicleName = file.getParentFile().getName();
                // The unzip marker lives in the scan root and is named after the vehicle
                // directory, for example "<scanDir>/ABC_UNZIP.temp" for vehicle directory ABC.
                String unzipMarker = this.scanDir + File.separator + vehicleName + "_UNZIP.temp";
                boolean load = false;
                if (new File(unzipMarker).exists()) {
                    String content = FileUtils.readFileToString(new File(unzipMarker), "");
                    // An empty marker removes the whole vehicle directory, and then the marker
                    // once that deletion succeeds; nothing is loaded.
                    if (TextUtils.isEmpty(content)) {
                        if (FileUtils.deleteDirectory(file.getParentFile().getPath())) {
                            FileUtils.deleteFile(unzipMarker);
                        }
                    } else {
                        // Content that splits into exactly two parts names a directory beside the
                        // version directories. With "k=tmp" and parent/tmp present, tmp is deleted
                        // and nothing loads. If that directory is already gone, or the content
                        // does not split in two, loading goes ahead.
                        String[] parts = content.split("=");
                        if (!ArrayUtils.isEmpty(parts) && parts.length == 2) {
                            String key = parts[0];
                            String unzipDir = parts[1];
                            String unzipPath = file.getParent() + File.separator + unzipDir;
                            if (new File(unzipPath).exists()) {
                                if (FileUtils.deleteDirectory(unzipPath)) {
                                    FileUtils.deleteFile(unzipMarker);
                                }
                            } else {
                                load = true;
                            }
                        } else {
                            load = true;
                        }
                    }
                } else {
                    load = true;
                }
                if (load) {
                    DiagnosticPackageParser diagnosticPackageParser = new DiagnosticPackageParser(parent, this.basePath, culture, versionDir, this.prodMacro);
                    DiagnosticPackageInfo info = diagnosticPackageParser.getPackageInfo();
                    if (info != null) {
                        if (DebugFlag.Holder.INSTANCE.enabled) {
                            Log.d("FilePackageCacheEx", info.getApplicationId() + "=" + info.getText() + ","
                                    + info.getInstallPath() + "," + info.getVersionName());
                        }
                        String text = info.getText();
                        boolean garbled;
                        if (!TextUtils.isEmpty(text)) {
                            // Whitespace and Unicode punctuation are stripped first, so only the
                            // remaining non-letter, non-digit characters enter the ratio.
                            char[] chars = Pattern.compile("\\s*|\t*|\r*|\n*").matcher(text).replaceAll("")
                                    .replaceAll("\\p{P}", "").trim().toCharArray();
                            float other = 0.0f;
                            float total = 0.0f;
                            // share of symbols outside the CJK and punctuation blocks
                            for (int i = 0; i < chars.length; i++) {
                                char c = chars[i];
                                if (!Character.isLetterOrDigit(c)) {
                                    Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
                                    if (block != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                                            && block != Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                                            && block != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                                            && block != Character.UnicodeBlock.GENERAL_PUNCTUATION
                                            && block != Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                                            && block != Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
                                        other += 1.0f;
                                    }
                                    total += 1.0f;
                                }
                            }
                            // With 5 counted characters of which 3 lie outside the listed blocks,
                            // the ratio is 0.6, above 0.4, so the package is reported. With no
                            // counted characters, total is 0, the ratio is NaN and the comparison
                            // is false.
                            garbled = other / total > 0.4;
                        } else {
                            garbled = false;
                        }
                        // A reported package is still loaded below; the report only writes its id
                        // and install path to the error file.
                        if (garbled) {
                            String errorFile = String.valueOf(AppContextHolder.getContext().getExternalFilesDir(null))
                                    + File.separator + "Diagnosis" + File.separator + "errorPack.txt";
                            FileUtils.writeString(errorFile, info.getApplicationId() + "=" + info.getInstallPath() + "\n", false, "");
                        }
                        // Either branch returns, so once one version directory yields a package,
                        // the remaining entries of this directory are not scanned.
                        if (!TextUtils.isEmpty(info.getEntryAssembly())) {
                            packageMap().put(info.getApplicationId(), info);
                            return;
                        }
                        found.add(info);
                        return;
                    }
                }
            } else {
                this.scanDirectory(file.getAbsolutePath(), found);
            }
        }
    }

    public FilePackageCacheEx(String culture, String scanDir) {
        Pattern.compile("[0-9]*\\.?[0-9]+");
        this.resourcePackages = null;
        this.prefs = null;
        // Profile and device values are read once here and reused for every parser the scan
        // creates.
        this.prodMacro = ProfileManager.getInstance(AppContextHolder.getContext()).getModelProfile().getProdMacro();
        this.basePath = DeviceCompat.getDeviceType(AppContextHolder.getContext());
        Context context = AppContextHolder.getContext();
        this.scanDir = scanDir;
        AppHelper.init(context);
        this.prefs = FileCache.get(AppContextHolder.getContext());
        // A stored value that fails to parse is deleted from the cache, leaving resourcePackages
        // null.
        String json = this.prefs.getString(KEY_RESOURCE_PACKAGE);
        if (!TextUtils.isEmpty(json)) {
            try {
                this.resourcePackages = JSON.parseObject(json, new TypeReference<HashMap<String, DiagnosticPackageInfo>>(){});
            }
            catch (Exception exception) {
                exception.printStackTrace();
                this.prefs.remove(KEY_RESOURCE_PACKAGE);
            }
        }
        // The culture is set last; scanDirectory reads it through the inherited culture field.
        this.setCulture(culture);
    }

    @Override
    public final void onPackageAdded(DiagnosticPackageInfo diagnosticPackageInfo) {
        if (diagnosticPackageInfo == null) {
            return;
        }
        // Only resource packages are recorded; the whole map is reserialized on each add, and a
        // later package with the same id replaces the earlier entry.
        if (diagnosticPackageInfo.isResourcePackage()) {
            if (this.resourcePackages == null) {
                this.resourcePackages = new HashMap<>();
            }
            this.resourcePackages.put(diagnosticPackageInfo.getApplicationId(), diagnosticPackageInfo);
            String json = JSON.toJSONString(this.resourcePackages);
            this.prefs.putString(KEY_RESOURCE_PACKAGE, json);
        }
    }

    @Override
    public final void onPackageRemoved() {
    }

    @Override
    public final void onPackageUpdated(DiagnosticPackageInfo diagnosticPackageInfo) {
        // Updates follow the same path as additions, so an updated resource package overwrites its
        // stored entry.
        this.onPackageAdded(diagnosticPackageInfo);
    }
}
