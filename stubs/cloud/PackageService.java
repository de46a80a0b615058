/*
 * Part of the cloud's replacement for runs and tests on this machine (see CloudServer): client config, UI package,
 * VCI firmware, app update and vehicle packages, answered from the data folder. Its layout:
 *   config/client.json                    cultures {id, code}, package operations per culture, UI menu display type
 *   ui/*.zip                              UI packages; the version is the versionName of the manifest.json inside
 *   vci/FILE.bin                          VCI firmware bins, saved by the app under their names (vciXX.bin, XX
 *                                         the VCI type in hex); a name CODE_VVER.bin gives the version VER
 *   apk/PRODUCT/NAME_VERSIONCODE.apk      app packages of a product (ProductID)
 *   manuals/CODE/LANGUAGE.pdf             help manuals
 *   resources/CODE/FILE                   resources named by code (profile/latestres)
 *   packages/CODE/VERSION/LANGUAGE/FILE   vehicle packages; .../LANGUAGE/delta/ORIGINVERSION.zip a delta from there
 * What the app reports is stored under received/.
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class PackageService {

    private PackageService() {
    }

    static void register(CloudServer server) throws Exception {
        // client config
        server.pad("GetClientConfig", request -> clientConfig(server));
        server.callService("draronex-profile", "/appQuery/getConfigOper", request -> configOperations(server, request));
        server.upg("GetDeviceInfo", request -> deviceInfo(server, request));
        server.route(CloudServer.HTTPS, "/padgdsvc/profile/latestres", request -> latestResource(server, request));
        // UI package and VCI firmware
        server.route(CloudServer.HTTPS, "/padgdsvc/dev/ui", request -> newestUi(server));
        server.route(CloudServer.HTTPS, "/padgdsvc/dev/vci", request -> vciBins(server));
        // app update
        server.pad("CheckVersion", request -> checkVersion(server, request));
        server.upg("GetHelpManual", request -> helpManual(server, request));
        server.pad("SaveDeviceExtend", request -> stored(server, "device-extend", request, null));
        // vehicle packages
        server.upg("GetUpdateListExV2", request -> updateList(server, request));
        server.upg("GetUpdateSpecifyVerListEx", request -> CloudServer.ok(packages(server, request.json())));
        server.upg("GetPartialPackage", request -> partialPackages(server, request));
        server.upg("SavePackageUpgradeRecord", request -> stored(server, "package-upgrade-records", request, true));
        server.upg("ReportDownloadRecords", request -> stored(server, "download-records", request, null));
        server.upg("ReportSwitchAction", request -> stored(server, "switch-actions", request, null));
    }

    private static Object stored(CloudServer server, String folder, CloudServer.Request request, Object result)
            throws IOException {
        server.store(folder, request.text);
        return CloudServer.ok(result);
    }

    // ---- client config ----------------------------------------------------------------------------------------

    private static JSONObject config(CloudServer server) {
        Object config = server.readJson("config/client.json");
        return config instanceof JSONObject ? (JSONObject) config : new JSONObject();
    }

    private static Object clientConfig(CloudServer server) {
        JSONObject config = config(server);
        JSONObject result = new JSONObject(true);
        result.put("suptCultures", config.getJSONArray("suptCultures"));
        result.put("diagPkgConfigs", config.getJSONArray("diagPkgConfigs"));
        return CloudServer.ok(result);
    }

    /** The package operations that the config file gives a culture: pkgId → operType. */
    private static Map<String, String> operations(CloudServer server, String culture) {
        Map<String, String> operations = new HashMap<>();
        JSONArray configs = config(server).getJSONArray("diagPkgConfigs");
        for (int i = 0; configs != null && i < configs.size(); i++) {
            JSONObject config = configs.getJSONObject(i);
            JSONArray opers = config.getJSONArray("diagPkgOpers");
            if (config.getString("supportCulture").equalsIgnoreCase(String.valueOf(culture)) && opers != null) {
                for (int j = 0; j < opers.size(); j++) {
                    operations.put(opers.getJSONObject(j).getString("pkgId"), opers.getJSONObject(j).getString("operType"));
                }
            }
        }
        return operations;
    }

    /** draronex-profile /appQuery/getConfigOper: the culture's delete and hide operations. */
    private static Object configOperations(CloudServer server, CloudServer.Request request) {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> operation : operations(server, request.json().getString("CultureInfo")).entrySet()) {
            if ("delete".equals(operation.getValue()) || "hide".equals(operation.getValue())) {
                JSONObject model = new JSONObject(true);
                model.put("soft_code", operation.getKey());
                model.put("oper_type", operation.getValue());
                list.add(model);
            }
        }
        return CloudServer.ok(CloudServer.state(0, "", list));
    }

    /** GetDeviceInfo: the UI menu, without the packages that the culture hides. */
    private static Object deviceInfo(CloudServer server, CloudServer.Request request) {
        List<String> hidden = new ArrayList<>();
        for (Map.Entry<String, String> operation : operations(server, request.json().getString("CultureInfo")).entrySet()) {
            if ("hide".equals(operation.getValue())) {
                hidden.add(operation.getKey());
            }
        }
        JSONObject menu = new JSONObject(true);
        menu.put("softwareDisplayType", config(server).getString("softwareDisplayType"));
        menu.put("softwareUndisplayList", hidden);
        JSONObject result = new JSONObject(true);
        result.put("menuInfo", menu);
        return CloudServer.ok(result);
    }

    /** profile/latestres: the URL of the newest file that the data folder holds for the code. */
    private static Object latestResource(CloudServer server, CloudServer.Request request) {
        File newest = null;
        for (File file : files(new File(server.data(), "resources/" + request.form().get("code")), "")) {
            newest = newest == null || file.lastModified() > newest.lastModified() ? file : newest;
        }
        return newest == null ? CloudServer.state(1, "no resource", null) : CloudServer.state(0, "", server.fileUrl(newest));
    }

    // ---- UI package and VCI firmware --------------------------------------------------------------------------

    /** dev/ui: the newest UI zip, by the versionName of its manifest. */
    private static Object newestUi(CloudServer server) throws IOException {
        File newest = null;
        String newestVersion = null;
        for (File zip : files(new File(server.data(), "ui"), ".zip")) {
            String version = uiVersion(zip);
            if (version != null && (newestVersion == null || compareVersions(version, newestVersion) > 0)) {
                newest = zip;
                newestVersion = version;
            }
        }
        if (newest == null) {
            return CloudServer.state(0, "no UI package", null);
        }
        JSONObject model = new JSONObject(true);
        model.put("ver", newestVersion);
        model.put("url", server.fileUrl(newest));
        return CloudServer.state(0, "", model);
    }

    private static String uiVersion(File zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.getName().endsWith("manifest.json")) {
                    return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("versionName");
                }
            }
        }
        return null;
    }

    /** dev/vci: every firmware bin (a name CODE_VVER.bin gives code and version). */
    private static Object vciBins(CloudServer server) throws Exception {
        JSONArray bins = new JSONArray();
        for (File bin : files(new File(server.data(), "vci"), ".bin")) {
            String name = bin.getName().substring(0, bin.getName().length() - 4);
            int at = name.lastIndexOf("_V");
            JSONObject info = new JSONObject(true);
            info.put("code", at < 0 ? name : name.substring(0, at));
            info.put("md5", CloudServer.md5(Files.readAllBytes(bin.toPath())));
            info.put("size", bin.length());
            info.put("time", Long.toString(bin.lastModified()));
            info.put("url", server.fileUrl(bin));
            info.put("ver", at < 0 ? "" : name.substring(at + 2));
            bins.add(info);
        }
        return CloudServer.ok(bins);
    }

    // ---- app update -------------------------------------------------------------------------------------------

    /** CheckVersion: the newest APK of the product against CurrentVersion. */
    private static Object checkVersion(CloudServer server, CloudServer.Request request) throws Exception {
        JSONObject parameter = request.json();
        int current = parameter.getIntValue("CurrentVersion");
        File newest = null;
        int newestVersion = current;
        for (File apk : files(new File(server.data(), "apk/" + parameter.getString("ProductID")), ".apk")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)\\.apk$").matcher(apk.getName());
            if (m.find() && Integer.parseInt(m.group(1)) > newestVersion) {
                newest = apk;
                newestVersion = Integer.parseInt(m.group(1));
            }
        }
        JSONObject result = new JSONObject(true);
        result.put("NewVersion", newestVersion);
        result.put("NeedUpgrade", newest != null);
        result.put("Code", parameter.getString("ProductID"));
        result.put("Forced", false);
        if (newest != null) {
            result.put("URL", server.fileUrl(newest));
            result.put("MD5", CloudServer.md5(Files.readAllBytes(newest.toPath())));
            result.put("PublishDatetime", new Date(newest.lastModified()));
            result.put("Description", new String[] {newest.getName()});
        }
        return CloudServer.ok(result);
    }

    /** GetHelpManual: manuals/CODE/LANGUAGE.*. */
    private static Object helpManual(CloudServer server, CloudServer.Request request) {
        JSONObject parameter = request.json();
        for (File manual : files(new File(server.data(), "manuals/" + parameter.getString("Code")), "")) {
            if (manual.getName().startsWith(parameter.getString("LanguageCode") + ".")) {
                JSONObject result = new JSONObject(true);
                result.put("downloadUrl", server.fileUrl(manual));
                return CloudServer.ok(result);
            }
        }
        return CloudServer.result(1, "no manual", null);
    }

    // ---- vehicle packages -------------------------------------------------------------------------------------

    /** GetUpdateListExV2: Base64 of the gzipped ServiceRemotePackageInfo, with a CDN strategy on this server. */
    private static Object updateList(CloudServer server, CloudServer.Request request) throws IOException {
        JSONObject cdn = new JSONObject(true);
        cdn.put("Domain", "https://localhost");
        cdn.put("PacketSizeLimit", 8192);
        cdn.put("Priority", 1);
        cdn.put("Func", "package");
        cdn.put("RetriesNumLimit", 3);
        cdn.put("RetriesInterval", 1);
        JSONObject strategy = new JSONObject(true);
        strategy.put("CdnStrategyList", new JSONObject[] {cdn});
        JSONObject info = new JSONObject(true);
        info.put("PSUpdateSoftWithSecurityList", packages(server, request.json()));
        info.put("StrategyInfo", strategy);
        byte[] zipped = CloudServer.gzip(JSON.toJSONString(info).getBytes(StandardCharsets.UTF_8));
        return CloudServer.ok(Base64.getEncoder().encodeToString(zipped));
    }

    /**
     * The newest package of each code in the parameter's LanguageCode; with PackVersions, only the codes named
     * there and newer than the version given.
     */
    private static JSONArray packages(CloudServer server, JSONObject parameter) {
        String language = parameter.getString("LanguageCode");
        Map<String, String> known = null;
        JSONArray versions = parameter.getJSONArray("PackVersions");
        if (versions != null) {
            known = new HashMap<>();
            for (int i = 0; i < versions.size(); i++) {
                known.put(versions.getJSONObject(i).getString("PackageCode"), versions.getJSONObject(i).getString("Version"));
            }
        }
        JSONArray list = new JSONArray();
        File[] codes = new File(server.data(), "packages").listFiles(File::isDirectory);
        for (File code : codes == null ? new File[0] : codes) {
            String newest = null;
            File newestFile = null;
            File[] releases = code.listFiles(File::isDirectory);
            for (File release : releases == null ? new File[0] : releases) {
                List<File> files = files(new File(release, language), "");
                if (!files.isEmpty() && (newest == null || compareVersions(release.getName(), newest) > 0)) {
                    newest = release.getName();
                    newestFile = files.get(0);
                }
            }
            String had = known == null ? null : known.get(code.getName());
            if (newest == null || known != null && (had == null || compareVersions(newest, had) <= 0)) {
                continue;
            }
            List<String> deltas = new ArrayList<>();
            for (File delta : files(new File(newestFile.getParentFile(), "delta"), ".zip")) {
                deltas.add(delta.getName().substring(0, delta.getName().length() - 4));
            }
            JSONObject soft = new JSONObject(true);
            soft.put("CodeNo", code.getName());
            soft.put("SelName", code.getName());
            soft.put("LanguageCode", language);
            soft.put("ProductSN", parameter.getString("ProductSN"));
            soft.put("Version", newest);
            soft.put("AddTime", new Date(newestFile.lastModified()));
            soft.put("IncVersions", deltas);
            soft.put("FileName", newestFile.getName());
            soft.put("FilePath", server.fileUrl(newestFile.getParentFile()) + "/");
            list.add(soft);
        }
        return list;
    }

    /** GetPartialPackage: for each request, the delta from its origin version where the folder holds one. */
    private static Object partialPackages(CloudServer server, CloudServer.Request request) throws Exception {
        JSONArray list = new JSONArray();
        JSONArray params = request.json().getJSONArray("ParamList");
        for (int i = 0; params != null && i < params.size(); i++) {
            JSONObject p = params.getJSONObject(i);
            File delta = new File(server.data(), "packages/" + p.getString("packageCode") + "/" + p.getString("destVersion")
                    + "/" + p.getString("languageCode") + "/delta/" + p.getString("originVersion") + ".zip");
            if (delta.isFile()) {
                JSONObject result = new JSONObject(true);
                result.put("Name", delta.getName());
                result.put("PackageCode", p.getString("packageCode"));
                result.put("Culture", p.getString("languageCode"));
                result.put("OriginVersion", p.getString("originVersion"));
                result.put("DestVersion", p.getString("destVersion"));
                result.put("Url", server.fileUrl(delta.getParentFile()));
                result.put("MD5", CloudServer.md5(Files.readAllBytes(delta.toPath())));
                result.put("FileSize", Long.toString(delta.length()));
                list.add(result);
            }
        }
        return CloudServer.ok(list);
    }

    // ---- helpers ----------------------------------------------------------------------------------------------

    /** The files of a folder whose names end with suffix, by name. */
    private static List<File> files(File folder, String suffix) {
        List<File> files = new ArrayList<>();
        File[] all = folder.listFiles();
        for (File file : all == null ? new File[0] : all) {
            if (file.isFile() && file.getName().endsWith(suffix)) {
                files.add(file);
            }
        }
        files.sort(null);
        return files;
    }

    /** Compares dotted versions number by number ("1.10" > "1.9"); a leading V is ignored. */
    static int compareVersions(String a, String b) {
        String[] x = a.replaceFirst("^[Vv]", "").split("\\.");
        String[] y = b.replaceFirst("^[Vv]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
