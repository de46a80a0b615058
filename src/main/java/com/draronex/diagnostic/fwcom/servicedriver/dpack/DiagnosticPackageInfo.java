/*
 * Describes an installed diagnostic package, converts it to and from JSON with fastjson, and
 * checks whether its local install is usable. isLocalPackageValid first checks the install path.
 * For packages whose schema is not "SchemaV1" or whose path contains "Vehicles", it also needs a
 * non-TEXT link from DiagnosticPackageManager or an existing entry assembly. getEntryAssembly does
 * not return the stored field: getCultureAssembly resolves it against selectedCulture and may
 * redirect it to another version folder that holds the culture's data file. deepCopy clones the
 * nested culture and dependency-summary arrays element by element but shares every other array and
 * Date.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.text.TextUtils;


import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.common.CultureUtils;

import app.archive.FileUtils;
import app.diagnostic.packages.VersionDirComparator;
import pinyin.ArrayUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * <strong>Diagnostic Package Information</strong>
 */
public class DiagnosticPackageInfo implements Serializable {
    /**
     * License file name.
     */
    public static final String LICENSE_FILENAME = "license.dat";


    /**
     * format the information in a short string format.
     * @return data string.
     */
    public String toShortString()
    {
        // Values are appended as they are, with no escaping, so a null text or versionName becomes
        // the quoted string "null". Example: text "Demo", funcPdfPath "", versionName "2.0",
        // applicationId "A", launchedTimes 3 and null summaries gives
        // {"text":"Demo","funcPdfPath":null,"versionName":"2.0","applicationId":"A","launchedTimes":3,"dependencySummaries":null}.
        String subDataString = DependencySummary.toShortArrayString(dependencySummaries);

        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"text").append("\":\"").append(text).append('"').append(",");
        // Only funcPdfPath is tested here: null or empty writes a bare null, and anything else is
        // quoted.
        builder.append("\"funcPdfPath").append("\":").append(TextUtils.isEmpty(funcPdfPath) ? "null" : "\"" + funcPdfPath + '"').append(",");
        builder.append("\"versionName").append("\":\"").append(versionName).append('"').append(",");
        builder.append("\"applicationId").append("\":\"").append(applicationId).append('"').append(",");
        // launchedTimes is an Integer appended unquoted, so an unset count prints as the bare word
        // null.
        builder.append("\"launchedTimes").append("\":").append(launchedTimes).append(",");
        builder.append("\"dependencySummaries").append("\":").append(subDataString);
        builder.append('}');
        return builder.toString();
    }

    /**
     * Returns false for a null package, an empty install path, or an install path that does not
     * exist on disk. Past those checks, a "SchemaV1" package whose install path has no "Vehicles"
     * is accepted without any link or entry-assembly check.
     */
    public static boolean isLocalPackageValid(DiagnosticPackageInfo packageInfo) {
        DiagnosticPackageManager.LinkInfo linkInfo;
        if (packageInfo != null) {
            if (TextUtils.isEmpty(packageInfo.getInstallPath())) {
                return false;
            }
            if (!FileUtils.isPathExists(packageInfo.getInstallPath())) {
                return false;
            }
            // getSchema() must be non-null on this path because equals is called on it; the
            // default constructor sets "SchemaV1", but setSchema(null) would leave it null. The
            // indexOf test is a case-sensitive substring match, and getEntryAssembly runs its file
            // lookups once per call below.
            if (!packageInfo.getSchema().equals("SchemaV1") || packageInfo.getInstallPath().indexOf("Vehicles") >= 0) {
                // Valid when a link exists and its type is not TEXT, or when getEntryAssembly()
                // resolves to a non-empty path that exists on disk. getEntryAssembly() returns ""
                // when no culture is selected, so in that case only the link can make the package
                // valid.
                return (!((linkInfo = DiagnosticPackageManager.getLinkInfo(packageInfo)) == null || linkInfo.type == DiagnosticPackageManager.LinkType.TEXT) || (!TextUtils.isEmpty(packageInfo.getEntryAssembly()) && FileUtils.isPathExists(packageInfo.getEntryAssembly())));
            }
            // Reached only by "SchemaV1" packages installed outside a "Vehicles" path, for which
            // the existence of the install directory is the whole test.
            return true;
        }
        return false;
    }


    /**
     * fastjson skips this field when parsing, so parseJSON leaves it null. It is filled only
     * through setDependencySummaries or deepCopy, while toJSON still writes it out through its
     * getter.
     */
    @JSONField(deserialize = false)
    private DependencySummary[] dependencySummaries;

    /**
     * <strong>Diagnostic dependency package Summary Info</strong>
     */
    public static class DependencySummary implements Serializable {

        /**
         * <strong>Format the summaries in a short string format</strong>
         * @param dependencySummaries Data
         * @return Data string.
         */
        public static String toShortArrayString(DependencySummary[] dependencySummaries) {
            // A null array gives "null" and an empty one gives "[]". Otherwise each element is
            // written by toShortString, or as null, with commas only between elements. Example:
            // two summaries where the second is null gives [{...},null].
            if (dependencySummaries == null) {
                return "null";
            } else if (dependencySummaries.length == 0) {
                return "[]";
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append("[");
                int counter = 0;
                for (DependencySummary summary : dependencySummaries) {
                    if (summary == null) {
                        builder.append("null");
                    } else {
                        builder.append(summary.toShortString());
                    }
                    // counter tracks the position so the last element gets no trailing comma; for
                    // length 3, commas follow positions 0 and 1 only.
                    if (counter < dependencySummaries.length - 1) {
                        builder.append(",");
                    }
                    counter++;
                }
                builder.append("]");
                return builder.toString();
            }
        }

        /**
         * format the information in a short string format.
         * @return data string.
         */
        public String toShortString() {
            // Every value is wrapped in quotes, so a null field appears as the quoted string
            // "null" rather than JSON null. Values are not escaped, and keywords is not written at
            // all.
            StringBuilder builder = new StringBuilder();
            builder.append("{");
            builder.append("\"id").append("\":\"").append(id).append('"').append(",");
            builder.append("\"version").append("\":\"").append(version).append('"').append(",");
            builder.append("\"text").append("\":\"").append(text).append('"').append(",");
            builder.append("\"iconPath").append("\":\"").append(iconPath).append('"').append(",");
            builder.append("\"funcPdfPath").append("\":\"").append(funcPdfPath).append('"').append(",");
            builder.append("\"vehicle").append("\":\"").append(vehicle).append('"').append(",");
            builder.append("\"region").append("\":\"").append(region).append('"').append(",");
            builder.append("\"menu").append("\":\"").append(menu).append('"');
            builder.append('}');
            return builder.toString();
        }

        /**
         * Copy the data information.
         * @return data info.
         */
        public DependencySummary deepCopy() {
            // keywords is assigned by reference, so the copy and the original share one array; the
            // other fields are immutable Strings.
            DependencySummary copyInstance = new DependencySummary();

            copyInstance.id = id;
            copyInstance.version = version;
            copyInstance.text = text;
            copyInstance.iconPath = iconPath;
            copyInstance.keywords = keywords;
            copyInstance.funcPdfPath = funcPdfPath;
            copyInstance.vehicle = vehicle;
            copyInstance.region = region;
            copyInstance.menu = menu;

            return copyInstance;
        }


        public String funcPdfPath;
        public String iconPath;
        public String id;
        public String[] keywords;
        public String menu;
        public String region;
        public String text;
        public String vehicle;
        public String version;
    }

    /**
     * Returns "" when no culture is given, and the stored entryAssembly unchanged when that is
     * null or empty. Otherwise it looks for COUNTRY_DATA.MDB beside the entry assembly, where
     * COUNTRY is CultureUtils.localeCountry(culture) uppercased. If the file is missing, it
     * searches the sibling v-folders and returns the entry file name inside the first one holding
     * the MDB. Example: /p/V3.0/main.bin with country "de" checks /p/V3.0/DE_DATA.MDB, then
     * returns /p/V2.9/main.bin if only V2.9 has DE_DATA.MDB.
     */
    private String getCultureAssembly(String culture) {
        if (TextUtils.isEmpty(culture)) {
            return "";
        }
        if (TextUtils.isEmpty(this.entryAssembly)) {
            return this.entryAssembly;
        }
        File entryAssemblyFile = new File(this.entryAssembly);
        String country = CultureUtils.localeCountry(culture);
        // Locale.ENGLISH keeps the upper-casing the same whatever the device locale is.
        String filePath = entryAssemblyFile.getParent() + File.separator + country.toUpperCase(Locale.ENGLISH) + "_DATA.MDB";
        File mdbFile = new File(filePath);
        if (mdbFile.exists()) {
            return this.entryAssembly;
        }
        // Look for the culture data in the sibling version folders ("v...").
        File[] fileList = new File(new File(mdbFile.getParent()).getParent()).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Accepts any entry, file or folder, whose name starts with v or V. The current
                // version folder is listed too, but it fails the MDB check below.
                return file.getName().toLowerCase(Locale.ENGLISH).startsWith("v");
            }
        });
        // listFiles returns null when the parent is not a readable directory; with nothing to
        // search, the stored path is kept.
        if (fileList == null || fileList.length == 0) {
            return this.entryAssembly;
        }
        // Newest version first.
        // "V2.10" parses to 2.1, so it ranks below "V2.9".
        Arrays.sort(fileList, VersionDirComparator.INSTANCE);
        for (int i = 0; i < fileList.length; i++) {
            // Only the MDB's existence is checked here. The returned path reuses the entry
            // assembly's file name, and isLocalPackageValid later tests that returned file with
            // isPathExists.
            if (new File(fileList[i].getPath() + File.separator + country.toUpperCase(Locale.ENGLISH) + "_DATA.MDB").exists()) {
                return fileList[i].getPath() + File.separator + new File(this.entryAssembly).getName();
            }
        }
        // No version folder has the culture's MDB, so the stored path comes back unchanged.
        return this.entryAssembly;
    }

    /**
     * Defaults the schema to "SchemaV1", the value for which isLocalPackageValid skips the link
     * and entry-assembly check unless the install path contains "Vehicles".
     */
    public DiagnosticPackageInfo() {
        this("SchemaV1");
    }

    public DiagnosticPackageInfo(String schemaValue) {
        this.schema = schemaValue;
    }

    /**
     * Parse a Json.
     * @param json Json text.
     * @return data
     */
    public static DiagnosticPackageInfo parseJSON(String json) {
        return JSON.parseObject(json, DiagnosticPackageInfo.class);
    }

    /**
     * The copy shares every array, Date and other reference field with the original, except the
     * two arrays copied element by element below. Changing a shared Date or array through one
     * instance shows in the other.
     */
    public DiagnosticPackageInfo deepCopy() {
        // The "SchemaV1" set by the default constructor is overwritten by the schema copy below.
        DiagnosticPackageInfo copyInstance = new DiagnosticPackageInfo();
        copyInstance.text = text;
        copyInstance.iconPath = iconPath;
        copyInstance.topMenuPath = topMenuPath;
        copyInstance.keywords = keywords;
        copyInstance.description = description;
        copyInstance.funcPdfPath = funcPdfPath;
        copyInstance.schema = schema;
        copyInstance.installPath = installPath;
        copyInstance.versionName = versionName;
        copyInstance.versionCode = versionCode;
        copyInstance.cultures = cultures;
        copyInstance.selectedCulture = selectedCulture;
        copyInstance.applicationId = applicationId;
        copyInstance.installTime = installTime;
        copyInstance.lastLaunchTime = lastLaunchTime;
        copyInstance.lastUpdateTime = lastUpdateTime;
        copyInstance.running = running;
        copyInstance.locked = locked;
        copyInstance.keepUpdateHistory = keepUpdateHistory;
        copyInstance.launchedTimes = launchedTimes;
        copyInstance.permissions = permissions;
        copyInstance.dependencies = dependencies;
        copyInstance.entryAssembly = entryAssembly;

        // When ArrayUtils.isEmpty reports the source empty, the copy's array stays null instead of
        // becoming an empty array. A non-empty array gets a new array with each element
        // deep-copied.
        if (!ArrayUtils.isEmpty(cultureInformationList)) {
            copyInstance.cultureInformationList = new DiagnosticPackageCultureInfo[cultureInformationList.length];
            for (int i = 0; i < cultureInformationList.length; i++) {
                copyInstance.cultureInformationList[i] = cultureInformationList[i].deepCopy();
            }
        }

        // Same rule for dependency summaries; each summary's keywords array is still shared, as
        // DependencySummary.deepCopy assigns it by reference.
        if (!ArrayUtils.isEmpty(dependencySummaries)) {
            copyInstance.dependencySummaries = new DependencySummary[dependencySummaries.length];
            for (int i = 0; i < dependencySummaries.length; i++) {
                copyInstance.dependencySummaries[i] = dependencySummaries[i].deepCopy();
            }
        }
        copyInstance.resourcePackage = resourcePackage;
        return copyInstance;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public DiagnosticPackageCultureInfo[] getCultureInformationList() {
        return cultureInformationList;
    }

    public String[] getCultures() {
        return cultures;
    }

    public String[] getDependencies() {
        return dependencies;
    }

    public DependencySummary[] getDependencySummaries() {
        return dependencySummaries;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Not a plain getter: each call runs getCultureAssembly for selectedCulture, which can touch
     * the file system, and returns "" while no culture is selected. fastjson serializes through
     * getters, so toJSON writes this resolved path, not the raw field.
     */
    public String getEntryAssembly() {
        return getCultureAssembly(selectedCulture);
    }

    public String getFuncPdfPath() {
        return funcPdfPath;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getInstallPath() {
        return installPath;
    }

    public Date getInstallTime() {
        return installTime;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public Date getLastLaunchTime() {
        return lastLaunchTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public Integer getLaunchedTimes() {
        return launchedTimes;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public String getSchema() {
        return schema;
    }

    public String getSelectedCulture() {
        return selectedCulture;
    }

    public String getText() {
        return text;
    }

    public String getTopMenuPath() {
        return topMenuPath;
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public Boolean isKeepUpdateHistory() {
        return keepUpdateHistory;
    }

    public Boolean isLocked() {
        return locked;
    }

    public boolean isResourcePackage() {
        return resourcePackage;
    }

    public Boolean isRunning() {
        return running;
    }

    /**
     * Delegates to isLocalPackageValid, so every call checks the file system.
     */
    public boolean isValid() {
        return isLocalPackageValid(this);
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setCultureInformationList(DiagnosticPackageCultureInfo[] cultureInformationList) {
        this.cultureInformationList = cultureInformationList;
    }

    public void setCultures(String[] cultures) {
        this.cultures = cultures;
    }

    public void setDependencies(String[] dependencies) {
        this.dependencies = dependencies;
    }

    public void setDependencySummaries(DependencySummary[] dependencySummaries) {
        this.dependencySummaries = dependencySummaries;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEntryAssembly(String entryAssembly) {
        this.entryAssembly = entryAssembly;
    }

    public void setFuncPdfPath(String funcPdfPath) {
        this.funcPdfPath = funcPdfPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public void setInstallTime(Date installTime) {
        this.installTime = installTime;
    }

    /**
     * Takes a primitive, so this setter cannot put null back; the field itself starts null until
     * set.
     */
    public void setKeepUpdateHistory(boolean keepUpdateHistory) {
        this.keepUpdateHistory = Boolean.valueOf(keepUpdateHistory);
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public void setLastLaunchTime(Date lastLaunchTime) {
        this.lastLaunchTime = lastLaunchTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setLaunchedTimes(int launchedTimes) {
        this.launchedTimes = Integer.valueOf(launchedTimes);
    }

    public void setLocked(Boolean isLocked) {
        this.locked = isLocked;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public void setResourcePackage(boolean resourcePackage) {
        this.resourcePackage = resourcePackage;
    }

    public void setRunning(Boolean isRunning) {
        this.running = isRunning;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void setSelectedCulture(String selectedCulture) {
        this.selectedCulture = selectedCulture;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTopMenuPath(String topMenuPath) {
        this.topMenuPath = topMenuPath;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = Integer.valueOf(versionCode);
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * Because getters are read, the entryAssembly key holds the culture-resolved path, and parsing
     * that JSON stores the resolved path as the raw field.
     */
    public String toJSON() {
        return JSON.toJSONString(this);
    }

    /**
     * Assembly path of the application.
     */
    private String entryAssembly;
    /**
     * Permission list.
     */
    private String[] permissions;
    private String applicationId;
    private String[] cultures;
    /**
     * Culture information list.
     */
    private DiagnosticPackageCultureInfo[] cultureInformationList;
    private String description;
    private String funcPdfPath;
    private String iconPath;
    private String[] keywords;
    private String text;
    private String topMenuPath;
    private String versionName;
    private Integer versionCode;
    private String[] dependencies;
    /**
     * Configuration Version.
     */
    private String schema;
    /**
     * Culture passed to getCultureAssembly by getEntryAssembly; while it is null or empty, the
     * entry assembly resolves to "".
     */
    private String selectedCulture;
    private Date installTime;
    private Date lastUpdateTime;
    private Date lastLaunchTime;
    /**
     * Must be non-empty and exist on disk for isLocalPackageValid to accept the package. A
     * "Vehicles" substring in it forces the link or entry-assembly check.
     */
    private String installPath;
    /**
     * Whether to keep the update history.
     */
    private Boolean keepUpdateHistory;
    /**
     * Launch number.
     */
    private Integer launchedTimes;
    /**
     * Whether it is locked.
     */
    private Boolean locked;
    private Boolean running;
    /**
     * Is it the resources package.
     */
    private boolean resourcePackage;
}
