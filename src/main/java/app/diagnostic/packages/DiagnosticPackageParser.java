/*
 * Builds a DiagnosticPackageInfo from one package folder on disk, whose path is held in the base's
 * culture field. getPackageInfo drives the work and caches its result. It first calls
 * resolveVersionDir to find the version folder. It then calls parseCultureInfos to turn each .cfg
 * file into per-culture texts, icon, keywords, PDF path and version name, and parseLinkTargets to
 * read dependency names from link.txt or link.json. The culture that matches selectedCulture
 * supplies the package-level texts, with the first culture found as the fallback.
 * resolveVersionDir must run before the other two, because both read versionDir.
 */
package app.diagnostic.packages;

import android.text.TextUtils;
import android.util.Log;

import app.archive.FileUtils;
import app.plugin.VehicleFileFilter;
import app.profile.DirectoryFilter;
import app.profile.PackageRegistry;

import com.draronex.diagnostic.common.CultureUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageCultureInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import pinyin.PinyinUtils;

import logs.LogUploadFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pinyin.ArrayUtils;

public final class DiagnosticPackageParser extends PackageRegistry {
    public final String[] nativeLibNames={ "libscan.so", "libscan_x64.so"};
    /**
     * Cached result of getPackageInfo; it stays null until a call finds a version folder.
     */
    public DiagnosticPackageInfo packageInfo;
    /**
     * Name of the version folder to use when the first folder found under the package has a
     * different name.
     */
    public  String dirName;
    /**
     * Set by resolveVersionDir; while it is null, the PDF lookup and parseLinkTargets find
     * nothing, and getPackageInfo returns null.
     */
    public  File versionDir;
    /**
     * Chooses the PDF that buildPdfName names: 0 gives "_func.pdf", 1 gives "_diag.pdf" and 3
     * gives "_base.pdf"; any other value means no PDF.
     */
    public  Integer pdfType;
    /**
     * The culture whose texts the package info takes (the base keeps the package folder as its
     * culture).
     */
    public String selectedCulture;

    public DiagnosticPackageParser(
            String culturePath,
            String project,
            String selectedCulture,
            String dirName,
            Integer pdfType) {
        super(culturePath, project, selectedCulture);
        this.selectedCulture = selectedCulture;
        this.dirName = dirName;
        // Starting at null makes resolveVersionDir search the disk on first use.
        this.versionDir = null;
        this.pdfType = pdfType;
    }

    /**
     * A parser reads one package folder and keeps no package store, so the store hooks of the
     * base have nothing to do.
     */
    @Override
    public void loadPackages() {
    }

    @Override
    public void onPackageAdded(DiagnosticPackageInfo pkg) {
    }

    @Override
    public void onPackageRemoved() {
    }

    @Override
    public void onPackageUpdated(DiagnosticPackageInfo pkg) {
    }

    /**
     * Synchronized so that concurrent callers build the info once and share the same object. On
     * failure the field is reset to null, so nothing is cached and a later call searches again.
     */
    public final synchronized DiagnosticPackageInfo getPackageInfo() {
        if (this.packageInfo != null) {
            return this.packageInfo;
        }
        packageInfo = new DiagnosticPackageInfo("SchemaV1");
        resolveVersionDir();
        if (this.versionDir == null) {
            Log.d("PackageParserV1", "version dir not found,it is a invalid package.");
            packageInfo = null;
            return null;
        }
        DiagnosticPackageCultureInfo[] cultureInfos = parseCultureInfos();
        DiagnosticPackageCultureInfo selectedCultureInfo = null;
        // The first culture is the default, and the loop replaces it with the first culture that
        // CultureUtils.matchesLocale pairs with selectedCulture. For example, with cultures
        // [en-US, zh-CN], "zh-CN" picks zh-CN, while "fr-FR" matches neither and keeps en-US.
        if (cultureInfos != null && cultureInfos.length > 0) {
            selectedCultureInfo = cultureInfos[0];
            if (!CultureUtils.matchesLocale(selectedCultureInfo.getCulture(), selectedCulture)) {
                int t = 0;
                int len = cultureInfos.length;
                while (true) {
                    if (t >= len) {
                        break;
                    }
                    if (CultureUtils.matchesLocale(cultureInfos[t].getCulture(), selectedCulture)) {
                        selectedCultureInfo = cultureInfos[t];
                        break;
                    }
                    t++;
                }
            }

            // Every culture found is listed, not just the selected one.
            String[] cultures = new String[cultureInfos.length];
            for (int i = 0; i < cultures.length; i++) {
                cultures[i] = cultureInfos[i].getCulture();
            }
            packageInfo.setCultures(cultures);
        }

        // When the folder has no .cfg files, no culture is selected and these texts stay unset on
        // the info.
        if (selectedCultureInfo != null) {
            packageInfo.setDescription(selectedCultureInfo.getDescription());
            packageInfo.setKeywords(selectedCultureInfo.getKeywords());
            packageInfo.setTopMenuPath(selectedCultureInfo.getTopMenuPath());
            packageInfo.setIconPath(selectedCultureInfo.getIconPath());
            packageInfo.setText(selectedCultureInfo.getText());
            packageInfo.setSelectedCulture(selectedCultureInfo.getCulture());
            packageInfo.setDependencies(parseLinkTargets(selectedCultureInfo.getCulture()));
            packageInfo.setFuncPdfPath(selectedCultureInfo.getFuncPdfPath());
        }

        DiagnosticPackageInfo diagnosticPackageInfo = packageInfo;
        File versionDir2 = this.versionDir;
        File[] entryFiles;
        // The entry assembly is the path of the first file in the version folder that
        // LogUploadFilter(this, 1) accepts, or null when the filter accepts none.
        diagnosticPackageInfo.setEntryAssembly((versionDir2 == null || ArrayUtils.isNullOrEmpty(entryFiles = versionDir2.listFiles(new LogUploadFilter(this, 1)))) ? null : entryFiles[0].getPath());
        DiagnosticPackageInfo diagnosticPackageInfo2 = packageInfo;
        File versionDir3 = this.versionDir;
        diagnosticPackageInfo2.setVersionName(versionDir3 != null ? versionDir3.getName() : null);
        // Fixed defaults for a freshly parsed package: version code 0, unlocked, never launched,
        // with both timestamps set to the moment of parsing.
        packageInfo.setVersionCode(0);
        packageInfo.setPermissions(new String[]{"diagnostic.permission.WRITE_STORAGE", "diagnostic.permission.ACCESS_NETWORK"});
        packageInfo.setLocked(false);
        packageInfo.setLaunchedTimes(0);
        packageInfo.setLastUpdateTime(new Date());
        packageInfo.setInstallTime(new Date());
        packageInfo.setInstallPath(culture);
        packageInfo.setRunning(false);
        packageInfo.setKeepUpdateHistory(false);
        packageInfo.setCultureInformationList(cultureInfos);
        DiagnosticPackageInfo diagnosticPackageInfo3 = packageInfo;
        String applicationPathPath = culture;
        // The application id is the last segment of the package folder path; "/a/b/PKG" gives
        // "PKG", and a path that ends in "/" gives an empty id.
        diagnosticPackageInfo3.setApplicationId(applicationPathPath.substring(applicationPathPath.lastIndexOf("/") + 1));
        return packageInfo;
    }

    /**
     * Searches only while versionDir is null; a folder found once is kept. If the package folder
     * has no entry accepted by VehicleFileFilter.vehicleFolderFilter, versionDir stays null.
     */
    public final void resolveVersionDir() {
        File file = this.versionDir;
        if (file == null) {
            File dir = new File(culture);
            File[] matchingDirs = dir.listFiles(VehicleFileFilter.vehicleFolderFilter);
            file = null;
            if (!(matchingDirs == null || matchingDirs.length == 0)) {
                // When the first accepted folder is not named dirName, the path of a sibling named
                // dirName is used in its place.
                if (!dirName.equals(matchingDirs[0].getName())) {
                    file = new File(matchingDirs[0].getParent() + File.separator + dirName);
                    this.versionDir = file;
                } else {
                    file = matchingDirs[0];
                    this.versionDir = file;
                }
            }
        }
        this.versionDir = file;
    }

    /**
     * Returns one culture info per .cfg file in the package folder, or null when there are none.
     * It reads versionDir for the PDF lookup, so resolveVersionDir has to run first.
     */
    public final DiagnosticPackageCultureInfo[] parseCultureInfos() {
        File cultureDir = new File(culture);
        File datDir = new File(culture);
        File[] mdbFiles = FileUtils.listFilesByPrefixSuffix(culture, null, ".cfg");
        if (mdbFiles != null && mdbFiles.length == 0) {
            mdbFiles = null;
        }
        if (mdbFiles == null || mdbFiles.length == 0) {
            return null;
        }
        DiagnosticPackageCultureInfo[] result = new DiagnosticPackageCultureInfo[mdbFiles.length];
        for (int i = 0; i < mdbFiles.length; i++) {
            File mdbFile = mdbFiles[i];
            DiagnosticPackageCultureInfo info = new DiagnosticPackageCultureInfo();
            String fileName = mdbFile.getName();
            String baseName = fileName.substring(0, fileName.lastIndexOf("."));
            String culture2Str = "";
            // A hyphenated file name becomes language-COUNTRY, so "de-de.cfg" gives "de-DE". Only
            // the first two parts are used.
            if (baseName.indexOf("-") > 0) {
                String[] parts = baseName.split("-");
                culture2Str = parts[0].toLowerCase(Locale.ENGLISH) + "-" + parts[1].toUpperCase(Locale.ENGLISH);
            } else {
                String loweredBase = baseName.toLowerCase(Locale.ENGLISH);
                String mappedCulture = loweredBase.toLowerCase(Locale.ENGLISH);
                // A name without a hyphen maps "en", "hk", "tw" and "cn" to "en-US", "zh-HK",
                // "zh-TW" and "zh-CN"; any other name, such as "fr", stays lowercased.
                switch (loweredBase.hashCode()) {
                    case 3241://en
                        if (loweredBase.equals("en")) {
                            mappedCulture = "en-US";
                        }
                        break;
                    case 3331:
                        if (loweredBase.equals("hk")) {
                            mappedCulture = "zh-HK";
                        }
                        break;
                    case 3715:
                        if (loweredBase.equals("tw")) {
                            mappedCulture = "zh-TW";
                        }
                        break;
                    case 3179:
                        if (loweredBase.equals("cn")) {
                            mappedCulture = "zh-CN";
                        }
                        break;
                }
                culture2Str = mappedCulture;
            }
            info.setCulture(culture2Str);
            // The description is the whole .cfg content with line breaks removed, read in the
            // charset that CultureUtils picks for this culture.
            info.setDescription(CultureUtils.removeLineBreaks(FileUtils.readFileToString(mdbFile, CultureUtils.charsetForLocale(info.getCulture()))));
            // The icon is a file starting with "x2" in the package folder. Under a
            // "/Vehicles/CMPT/" path, a file starting with "parts" takes its place when one
            // exists. An empty icon path means no file was found.
            String iconFileName = findFileByPrefix("x2");

            /*文件名调整*/
            if (culture != null && culture.contains("/Vehicles/CMPT/")) {
                String partsFile = this.findFileByPrefix("parts");
                if (!TextUtils.isEmpty(partsFile)) {
                    iconFileName = partsFile;
                }
            }

            if (!TextUtils.isEmpty(iconFileName)) {
                info.setIconPath(culture + "/" + iconFileName);
            } else {
                info.setIconPath("");
            }
            ArrayList<String> keywords = new ArrayList<>();
            keywords.add(info.getDescription());
            // Chinese cultures get two more keywords: the description in pinyin without
            // separators, and its initials.
            if (info.getCulture().startsWith("zh") && !TextUtils.isEmpty(info.getDescription())) {
                keywords.add(PinyinUtils.toPinyin(info.getDescription(), ""));
                String tempDesc = PinyinUtils.toPinyin(info.getDescription(), "\\|");
                if (!TextUtils.isEmpty(tempDesc)) {
                    // The pinyin is split on "|", and the first letter of each non-empty piece is
                    // upper-cased and joined. If the split gives nothing, the description itself
                    // is used.
                    String[] itemChars = tempDesc.split("\\|");
                    if (!ArrayUtils.isEmpty(itemChars)) {
                        tempDesc = "";
                        for (String str : itemChars) {
                            if (!TextUtils.isEmpty(str)) {
                                tempDesc = tempDesc + str.substring(0, 1).toUpperCase(Locale.ENGLISH);
                            }
                        }
                    } else {
                        tempDesc = info.getDescription();
                    }
                }
                keywords.add(tempDesc);
            }
            String[] keywordsArray = new String[keywords.size()];
            keywords.toArray(keywordsArray);
            keywords.clear();
            info.setKeywords(keywordsArray);
            info.setText(info.getDescription());
            String parentDir = info.getCulture();
            // The top menu path is the parent of the package folder: "/x/Vehicles/BMW/" loses its
            // trailing slash and then gives "/x/Vehicles". The culture value read on the line
            // above is overwritten here.
            parentDir = culture;
            if (parentDir.endsWith("/")) {
                parentDir = parentDir.substring(0, parentDir.length() - 1);
            }
            info.setTopMenuPath(parentDir.substring(0, parentDir.lastIndexOf("/")));
            File[] pdfFiles;
            File pdfFile = null;
            String pdfName = "";
            // The PDF is the first file in the version folder whose name starts with
            // buildPdfName's result. For example, base name "en" with pdfType 1 looks for
            // "en_diag.pdf". The path stays null when there is no version folder, no PDF type or
            // no match.
            if (this.versionDir != null && !TextUtils.isEmpty(pdfName = buildPdfName(baseName, this.pdfType))) {
                pdfFiles = FileUtils.listFilesByPrefixSuffix(this.versionDir.getAbsolutePath(), pdfName, "");
                if (pdfFiles != null && pdfFiles.length > 0 && pdfFiles[0] != null) {
                    pdfFile = pdfFiles[0];
                }
            }
            info.setFuncPdfPath(pdfFile != null ? pdfFile.getAbsolutePath() : null);
            // Version subfolders are sorted highest first. The first one that holds
            // "<localeCountry(baseName)>_DATA.MDB" gives the version name. For example, with v2.1
            // and v1.5, and the file only in v1.5, the result is "v1.5".
            File[] versionDirs = cultureDir.listFiles(DirectoryFilter.vehicleDirectories);
            if (!ArrayUtils.isNullOrEmpty(versionDirs)) {
                Arrays.sort(versionDirs, VersionDirComparator.INSTANCE);
                for (int versionIndex = 0; versionIndex < versionDirs.length; versionIndex++) {
                    String mdbFilePath = versionDirs[versionIndex].getPath() + File.separator + CultureUtils.localeCountry(baseName) + "_DATA.MDB";
                    if (FileUtils.isPathExists(mdbFilePath)) {
                        info.setVersionName(versionDirs[versionIndex].getName());
                        break;
                    }
                }
                // When no subfolder holds the data file, the highest version is used.
                if (TextUtils.isEmpty(info.getVersionName())) {
                    info.setVersionName(versionDirs[0].getName());
                }
            }

            result[i] = info;
        }
        return result;
    }
    /**
     * pdfType must not be null, because the switch unboxes it. Type 2 and all unlisted types
     * return an empty name, which callers read as no PDF.
     */
    public static String buildPdfName(String s, Integer pdfType) {
        switch(pdfType) {
            case 0:
                return s + "_func.pdf";
            case 1:
                return s + "_diag.pdf";
            case 2:
            default:
                return "";
            case 3:
                return s + "_base.pdf";
        }
    }

    /**
     * Uses the first folder under baseDir that VersionDirFilter accepts. It returns null when
     * there is no such folder, no PDF name for the type, or no file whose name starts with that
     * name.
     */
    public static File findPdfFile(File baseDir, String cultureBaseName, Integer pdfType) {
        File[] versionDirs = baseDir.listFiles(new VersionDirFilter());
        File versionDir = versionDirs != null && versionDirs.length > 0 ? versionDirs[0] : null;
        if (versionDir == null) {
            return null;
        } else {
            String pdfName = buildPdfName(cultureBaseName, pdfType);
            if (TextUtils.isEmpty(pdfName)) {
                return null;
            } else {
                File[] pdfFiles = FileUtils.listFilesByPrefixSuffix(versionDir.getAbsolutePath(), pdfName, "");
                return pdfFiles != null && pdfFiles.length > 0 && pdfFiles[0] != null ? pdfFiles[0] : null;
            }
        }
    }

    /**
     * Returns the name, not the path, of a file in the package folder that starts with prefix, or
     * null when none does. A file named "<prefix>_<packages lowercased>." is preferred, compared
     * without case; otherwise the first match is returned. For example, prefix "x2" with packages
     * "Audi" prefers "x2_Audi.png".
     */
    public final String findFileByPrefix(String prefix) {
        String fileName = null;
        File[] matchingFiles = FileUtils.listFilesByPrefixSuffix(this.culture, prefix, null);
        if (matchingFiles != null && matchingFiles.length > 0) {
            // The base's packages value is cast to a String and used as the package name.
            String packageName = (String) this.packages;
            if (!TextUtils.isEmpty(packageName)) {
                String prefixPackage = prefix + "_" + packageName.toLowerCase(Locale.ENGLISH) + ".";
                int index = 0;
                while (true) {
                    if (index >= matchingFiles.length) {
                        break;
                    }
                    String matchName = matchingFiles[index].getName().toLowerCase(Locale.ENGLISH);
                    if (matchName.startsWith(prefixPackage)) {
                        fileName = matchingFiles[index].getName();
                        break;
                    }
                    index++;
                }
            }
            if (fileName == null) {
                return matchingFiles[0].getName();
            }
            return fileName;
        }
        return null;
    }



    /**
     * Reads the names of linked packages from the version folder, trying link.txt before
     * link.json. It returns null when there is no version folder, no link file, an empty file or
     * JSON that fails to parse.
     */
    public final String[] parseLinkTargets(String cultureName) {
        File file = this.versionDir;
        if (file == null) {
            return null;
        }
        String linkPath = file.getAbsolutePath() + "/link.txt";
        int linkFlag = 0;
        boolean existsLink = FileUtils.isPathExists(linkPath);
        // existsLink2 records that link.txt was found, which later chooses plain-text parsing over
        // JSON.
        int existsLink2 = existsLink ? 1 : 0;
        linkFlag = existsLink ? 1 : 0;
        if (!existsLink) {
            linkPath = this.versionDir.getAbsolutePath() + "/link.json";
            boolean existsJson = FileUtils.isPathExists(linkPath);
            linkFlag = existsJson ? 1 : 0;
        }
        if (linkFlag == 0) {
            return null;
        }
        // The link file is read in the charset of the culture passed in, which getPackageInfo
        // takes from the selected culture.
        String content = FileUtils.readFileToString(new File(linkPath), CultureUtils.charsetForLocale(cultureName));
        if (TextUtils.isEmpty(content)) {
            Log.w("PackageParserV1", "the package has link file,but it is empty." + linkPath);
            return null;
        } else if (existsLink2 != 0) {
            // 读取link文件，取最后一个斜杠之后的一段为引用的名字
            String linkTarget = CultureUtils.removeLineBreaks(content).replace('\\', '/');
            return new String[]{linkTarget.substring(linkTarget.lastIndexOf('/') + 1)};
        } else {
            try {
                String[] targets;
                // A JSON array yields one name per object, and a single object yields one name. In
                // both cases the name is the text after the last "/" of its "path" field, so
                // "a/b/BASE" gives "BASE".
                if (content.trim().startsWith("[")) {
                    JSONArray jsonArray = new JSONArray(content);
                    targets = new String[jsonArray.length()];
                    for (int jsonIndex = 0; jsonIndex < jsonArray.length(); jsonIndex++) {
                        String targetPath = jsonArray.getJSONObject(jsonIndex).getString("path");
                        targets[jsonIndex] = targetPath.substring(targetPath.lastIndexOf("/") + 1);
                    }
                } else {
                    targets = new String[1];
                    String targetPath = new JSONObject(content).getString("path");
                    targets[0] = targetPath.substring(targetPath.lastIndexOf("/") + 1);
                }

                return targets;
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
                Log.w("PackageParserV1", "the package has link.json file,but parse failed." + linkPath);
                return null;
            }
        }
    }
}
