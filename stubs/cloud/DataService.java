/*
 * Part of the cloud's replacement for runs and tests on this machine (see CloudServer): VIN, ECU data, feedback, e-mail, repair and maintenance, area rules, fault codes, translations, logs and OEM sign-in, answered from the data folder and what earlier requests stored.
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class DataService {

    /** The salt that the app's sendEmail puts before the fields it signs. */
    private static final String MAIL_SALT = "<sign-salt>";

    private DataService() {
    }

    static void register(CloudServer server) throws Exception {
        vin(server);
        ecuData(server);
        feedbackAndMail(server);
        repair(server);
        lookups(server);
        logs(server);
        oemSignIn(server);
    }

    // ---- VIN ------------------------------------------------------------------------------------------------

    private static void vin(CloudServer server) throws IOException {
        server.route(CloudServer.HTTPS, "/ecusvc/vinpic/upload", request -> {
            for (CloudServer.Part part : request.parts()) {
                if (part.fileName != null) {
                    File file = server.file("received/vinpic/" + UUID.randomUUID() + "_" + new File(part.fileName).getName());
                    Files.write(file.toPath(), part.data);
                    return CloudServer.state(0, "", server.fileUrl(file));
                }
            }
            return CloudServer.state(1, "no picture", null);
        });
        server.pad("ReportVIN", request -> {
            JSONObject report = request.json();
            boolean ok = report != null && report.getString("vin") != null && !report.getString("vin").isEmpty();
            if (ok) {
                server.store("vin", request.text);
            }
            return CloudServer.ok(isOk(ok));
        });
        server.callService("draronex.net.autovin", "/autovin_log/add", request -> {
            server.store("autovin", content(request));
            return CloudServer.ok(CloudServer.state(0, "", null));
        });
        // T5: the newest VIN database (VINCODE_RC, a zip of its folder) or vehicle database (VSEARCH_DB)
        server.route(CloudServer.HTTPS, "/productsvc/vsearch/latestres", request -> {
            String code = JSON.parseObject(CloudServer.sharedDecrypt(request.form().get("parameters"))).getString("code");
            File newest = newest(new File(server.data(), "VSEARCH_DB".equals(code) ? "vin/vsearch" : "vin/vincode"));
            JSONObject answer;
            if (newest == null || !Arrays.asList("VINCODE_RC", "VSEARCH_DB").contains(code)) {
                answer = CloudServer.state(404, "no such resource", null);
            } else {
                File served = newest.isDirectory() ? zip(server, newest) : newest;
                JSONObject version = new JSONObject(true);
                version.put("ver", newest.getName().replaceFirst("\\.db$", ""));
                version.put("url", server.fileUrl(served));
                answer = CloudServer.state(0, "", version);
            }
            return CloudServer.sharedEncrypt(answer.toJSONString());
        });
    }

    /** The entry of a folder whose name is the highest version. */
    private static File newest(File folder) {
        File[] versions = folder.listFiles(file -> !file.getName().endsWith(".zip"));
        if (versions == null || versions.length == 0) {
            return null;
        }
        Arrays.sort(versions, (a, b) -> PackageService.compareVersions(a.getName().replaceFirst("\\.db$", ""),
                b.getName().replaceFirst("\\.db$", "")));
        return versions[versions.length - 1];
    }

    /** The VIN database folder as the installer reads it: one top folder holding the VIN prefix folders. */
    private static synchronized File zip(CloudServer server, File folder) throws IOException {
        File zip = new File(folder.getPath() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            List<File> files = new ArrayList<>();
            collect(folder, files);
            for (File file : files) {
                out.putNextEntry(new ZipEntry("vindb/" + folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
        return zip;
    }

    private static void collect(File folder, List<File> files) {
        File[] children = folder.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    collect(child, files);
                } else {
                    files.add(child);
                }
            }
        }
    }

    // ---- ECU data ---------------------------------------------------------------------------------------------

    private static void ecuData(CloudServer server) throws IOException {
        String base = "/sharesvc/ECUData/";
        server.route(CloudServer.HTTPS, base + "filelistV2", request -> {
            JSONObject query = request.json();
            String parent = query.getString("parent_abs_path") == null ? "" : query.getString("parent_abs_path");
            List<File> files = ecuFiles(server, parent, query.getString("name"));
            int size = query.getIntValue("PageSize") > 0 ? query.getIntValue("PageSize") : files.size();
            int from = Math.max(0, query.getIntValue("PageIndex") - 1) * size;
            JSONArray summaries = new JSONArray();
            for (File file : files.subList(Math.min(from, files.size()), Math.min(from + size, files.size()))) {
                summaries.add(summary(server, key(server, file)));
            }
            JSONArray prefixes = new JSONArray();
            File[] dirs = new File(server.data(), "ecudata/" + parent).listFiles(File::isDirectory);
            for (File dir : dirs == null ? new File[0] : dirs) {
                prefixes.add(key(server, dir) + "/");
            }
            JSONObject list = new JSONObject(true);
            list.put("parent_abs_path", parent);
            list.put("commonPrefixes", prefixes);
            list.put("maxKeys", size);
            list.put("objectSummaries", summaries);
            return CloudServer.state(0, "", list);
        });
        server.route(CloudServer.HTTPS, base + "checkUpload", request -> {
            JSONObject submitted = submitted(server);
            JSONObject states = new JSONObject(true);
            for (Object name : request.json().getJSONArray("objectNames")) {
                states.put((String) name, submitted.containsKey(name));
            }
            return CloudServer.state(0, "", states);
        });
        server.route(CloudServer.HTTPS, base + "downfile", request -> {
            String key = request.form().get("key");
            File file = ecuFile(server, key);
            if (file == null) {
                return CloudServer.state(404, "no such file", null);
            }
            count(server, key);
            return CloudServer.state(0, "", server.fileUrl(file));
        });
        server.pad("GetAuthFile", request -> {
            File file = ecuFile(server, request.json().getString("Key"));
            if (file == null) {
                return CloudServer.result(404, "no such file", null);
            }
            JSONObject data = new JSONObject();
            data.put("url", server.fileUrl(file));
            return CloudServer.ok(new JSONObject(Map.of("Data", data)));
        });
        server.route(CloudServer.HTTPS, base + "userScore", request -> {
            Map<String, String> form = request.form();
            String url = form.get("url");
            if (ecuFile(server, url) == null) {
                return CloudServer.state(404, "no such file", null);
            }
            synchronized (DataService.class) {
                JSONObject scores = json(server, "ecudata-scores.json");
                JSONObject byDevice = scores.getJSONObject(url) == null ? new JSONObject(true) : scores.getJSONObject(url);
                byDevice.put(form.getOrDefault("sno", ""), Float.parseFloat(form.get("score")));
                scores.put(url, byDevice);
                server.writeJson("ecudata-scores.json", scores);
            }
            return CloudServer.state(0, "", summary(server, url));
        });
        server.route(CloudServer.HTTPS, base + "getUploadUrl", request -> {
            String url = request.form().get("url");
            if (url == null || url.isEmpty()) {
                return CloudServer.state(1, "no file", null);
            }
            JSONObject target = new JSONObject(true);
            target.put("bucketName", "ecudata");
            target.put("region", "local");
            target.put("key", "ECUData/UserUpload/" + request.form().get("source") + (url.startsWith("/") ? "" : "/") + url);
            return CloudServer.state(0, "", target);
        });
        server.route(CloudServer.HTTPS, "/ecusvc/login/getOssDirectParam", request -> {
            JSONObject param = new JSONObject(true);
            param.put("policy", java.util.Base64.getEncoder().encodeToString(("{\"expiration\":\""
                    + (System.currentTimeMillis() + 3600000) + "\"}").getBytes(StandardCharsets.UTF_8)));
            param.put("OSSAccessKeyId", "local");
            // The signature is the lowercase hex MD5 of the Base64 policy followed by the shared
            // key, and the policy's expiration is a millisecond count given as text. In OSS,
            // PostObject's signature is the Base64 HMAC-SHA1 of the Base64 policy under the access
            // key secret, and the expiration is an ISO 8601 time.
            param.put("signature", CloudServer.md5((param.getString("policy") + CloudServer.sharedKey()).getBytes(StandardCharsets.UTF_8)));
            return CloudServer.state(0, "", param);
        });
        // the OSS POST policy upload (the bucket's address goes to this machine's port 80)
        server.route(80, "/", request -> {
            Map<String, String> fields = new java.util.HashMap<>();
            CloudServer.Part upload = null;
            for (CloudServer.Part part : request.parts()) {
                if (part.fileName != null) {
                    upload = part;
                } else {
                    fields.put(part.name, part.text());
                }
            }
            // An upload is refused only when it has no file part or no policy, or when the MD5
            // check fails. The policy's expiration and conditions are never read, so an expired
            // policy is still accepted, unlike OSS, which refuses a PostObject whose policy has
            // expired or whose fields break its conditions.
            String policy = fields.get("policy");
            if (upload == null || policy == null || !CloudServer.md5((policy + CloudServer.sharedKey())
                    .getBytes(StandardCharsets.UTF_8)).equals(fields.get("signature"))) {
                return CloudServer.Reply.status(403);
            }
            Files.write(server.file("ecudata-uploads/" + fields.get("key")).toPath(), upload.data);
            return CloudServer.Reply.status(Integer.parseInt(fields.getOrDefault("success_action_status", "204")));
        });
        server.route(CloudServer.HTTPS, base + "submitV2", request -> {
            Map<String, String> form = request.form();
            File upload = new File(server.data(), "ecudata-uploads/" + form.get("url"));
            if (!upload.isFile() || !CloudServer.md5(Files.readAllBytes(upload.toPath())).equalsIgnoreCase(form.get("md5"))) {
                return CloudServer.state(2, "no such upload", null);
            }
            synchronized (DataService.class) {
                JSONObject submitted = submitted(server);
                submitted.put(form.get("url"), new JSONObject(new java.util.LinkedHashMap<>(form)));
                server.writeJson("ecudata-submitted.json", submitted);
            }
            return CloudServer.state(0, "", form.get("url"));
        });
        // the QC build's list (T5 form, XML reply)
        server.route(9870, "/AuthService.asmx/", request -> {
            JSONObject query = JSON.parseObject(CloudServer.sharedDecrypt(request.form().get("parameters")));
            JSONArray files = new JSONArray();
            for (File file : ecuFiles(server, "", query.getString("FileName"))) {
                JSONObject entry = new JSONObject(true);
                entry.put("FileName", key(server, file));
                entry.put("FullUrl", server.fileUrl(file));
                files.add(entry);
            }
            JSONObject list = new JSONObject(true);
            list.put("PageIndex", query.getIntValue("PageIndex"));
            list.put("PageSize", query.getIntValue("PageSize"));
            list.put("Total", files.size());
            list.put("EcuFiles", files);
            CloudServer.Reply reply = new CloudServer.Reply();
            reply.type = "text/xml; charset=utf-8";
            reply.body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string>" + CloudServer.sharedEncrypt(
                    CloudServer.ok(list).toJSONString()) + "</string>").getBytes(StandardCharsets.UTF_8);
            return reply;
        });
    }

    /** The files of the ECU data folder under parent (all levels), their names holding name. */
    private static List<File> ecuFiles(CloudServer server, String parent, String name) {
        List<File> files = new ArrayList<>();
        collect(new File(server.data(), "ecudata/" + parent), files);
        files.removeIf(file -> name != null && !file.getName().toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)));
        return files;
    }

    private static File ecuFile(CloudServer server, String key) throws IOException {
        if (key == null) {
            return null;
        }
        File root = new File(server.data(), "ecudata");
        File file = new File(root, key);
        return file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) ? file : null;
    }

    private static String key(CloudServer server, File file) {
        return new File(server.data(), "ecudata").toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** A file's summary: its size, md5, downloads and the mean of the scores that devices gave it. */
    private static JSONObject summary(CloudServer server, String key) throws Exception {
        File file = ecuFile(server, key);
        JSONObject summary = new JSONObject(true);
        summary.put("url", key);
        summary.put("md5", CloudServer.md5(Files.readAllBytes(file.toPath())));
        summary.put("size", file.length());
        summary.put("lastModified", Long.toString(file.lastModified()));
        summary.put("download_count", json(server, "ecudata-downloads.json").getIntValue(key));
        JSONObject scores = json(server, "ecudata-scores.json").getJSONObject(key);
        double score = 0;
        for (Object value : scores == null ? new ArrayList<>() : scores.values()) {
            score += ((Number) value).doubleValue() / scores.size();
        }
        summary.put("score", score);
        return summary;
    }

    private static synchronized void count(CloudServer server, String key) throws IOException {
        JSONObject counts = json(server, "ecudata-downloads.json");
        counts.put(key, counts.getIntValue(key) + 1);
        server.writeJson("ecudata-downloads.json", counts);
    }

    private static JSONObject submitted(CloudServer server) {
        return json(server, "ecudata-submitted.json");
    }

    // ---- feedback and e-mail ------------------------------------------------------------------------------------

    private static void feedbackAndMail(CloudServer server) throws IOException {
        server.pad("GetUploadPresignedUrl", request -> {
            String path = request.json().getString("FilePath");
            if (path == null || path.isEmpty() || path.contains("..")) {
                return CloudServer.result(1, "no file path", null);
            }
            String token = UUID.randomUUID().toString();
            server.writeJson("presigned/" + token + ".json", new JSONObject(Map.of("path", path)));
            JSONObject header = new JSONObject(true);
            header.put("Name", "Content-Type");
            header.put("Value", "application/octet-stream");
            JSONObject answer = new JSONObject(true);
            answer.put("Url", "https://localhost/oss/" + path + "?token=" + token);
            answer.put("FullPath", path);
            answer.put("Headers", new JSONArray(List.of(header)));
            return CloudServer.ok(answer);
        });
        server.route(CloudServer.HTTPS, "/oss/", request -> {
            Object grant = server.readJson("presigned/" + request.query.get("token") + ".json");
            String path = request.path.substring("/oss/".length());
            if (!"PUT".equals(request.method) || !(grant instanceof JSONObject)
                    || !path.equals(((JSONObject) grant).getString("path"))) {
                return CloudServer.Reply.status(403);
            }
            Files.write(server.file("oss/" + path).toPath(), request.body);
            new File(server.data(), "presigned/" + request.query.get("token") + ".json").delete();
            return CloudServer.Reply.status(200);
        });
        server.pad("AddCustomerFeedback", request -> {
            JSONObject feedback = request.json();
            JSONArray images = feedback.getJSONArray("Imgs") == null ? new JSONArray() : feedback.getJSONArray("Imgs");
            for (Object image : images) {
                String path = String.valueOf(image).replaceFirst("^https://localhost/oss/", "");
                if (!new File(server.data(), "oss/" + path).isFile()) {
                    return CloudServer.ok(isOk(false));
                }
            }
            server.store("feedback", request.text);
            return CloudServer.ok(isOk(true));
        });
        server.route(CloudServer.HTTPS, "/utilssvc/main/send", request -> {
            JSONObject mail = new JSONObject(true);
            List<String> attachments = new ArrayList<>();
            for (CloudServer.Part part : request.parts()) {
                if (part.fileName != null) {
                    File file = server.file("outbox/attachments/" + UUID.randomUUID() + "_" + new File(part.fileName).getName());
                    Files.write(file.toPath(), part.data);
                    attachments.add(file.getName());
                } else {
                    mail.put(part.name, part.text());
                }
            }
            String sign = CloudServer.md5((MAIL_SALT + mail.getString("productId") + mail.getString("productId")
                    + mail.getString("sno") + mail.getString("timestamp")).getBytes(StandardCharsets.UTF_8));
            if (!sign.toUpperCase(Locale.ROOT).equals(mail.getString("sign"))) {
                return CloudServer.state(401, "bad sign", null);
            }
            if (mail.getString("emails") == null || !mail.getString("emails").contains("@")) {
                return CloudServer.state(2, "no recipient", null);
            }
            mail.put("attachments", attachments);
            synchronized (DataService.class) {
                File outbox = server.file("outbox/x").getParentFile();
                Files.write(new File(outbox, String.format(Locale.ROOT, "%05d.json", outbox.list().length)).toPath(),
                        mail.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            return CloudServer.state(0, "", null);
        });
    }

    // ---- repair, maintenance, BPIC and IBM ---------------------------------------------------------------------------

    private static void repair(CloudServer server) throws IOException {
        // repair/tree.json: the brands, each with its models and their documents
        server.route(8524, "/viewer/appnode", request -> {
            JSONArray brands = JSON.parseArray(JSON.toJSONString(server.readJson("repair/tree.json")));
            for (Object brand : brands) {
                for (Object model : ((JSONObject) brand).getJSONArray("children")) {
                    ((JSONObject) model).remove("documents");
                }
            }
            return new JSONObject(Map.of("code", 0, "data", brands));
        });
        server.route(8524, "/viewer/appfile", request -> {
            JSONArray documents = new JSONArray();
            for (Object brand : (JSONArray) server.readJson("repair/tree.json")) {
                for (Object model : ((JSONObject) brand).getJSONArray("children")) {
                    JSONObject m = (JSONObject) model;
                    if (m.getString("brand_id").equals(request.query.get("brandid")) && m.getString("model_id").equals(request.query.get("modelid"))) {
                        for (Object document : m.getJSONArray("documents")) {
                            if (request.query.get("lang").equals(((JSONObject) document).getString("culture"))) {
                                documents.add(document);
                            }
                        }
                    }
                }
            }
            JSONObject page = new JSONObject(true);
            page.put("data", documents);
            page.put("pageIndex", 1);
            page.put("pageSize", documents.size());
            page.put("total", documents.size());
            return CloudServer.state(0, "", page);
        });
        server.pad("GetDaidaLibUrl", request -> {
            JSONObject answer = new JSONObject();
            answer.put("String", ((JSONObject) server.readJson("repair/daida.json")).getString("url"));
            return CloudServer.ok(answer);
        });
        // BPIC: the bound diagnosis sources; IBM: the packages bound to an IDM name
        server.callService("draronex.net.wx_diesel", "/commonDiagsourcebind/diagsource", request ->
                CloudServer.ok(JSON.toJSONString(CloudServer.state(0, "", server.readJson("repair/diagsource.json")))));
        server.callService("draronex.net.wx_diesel", "/diagsourcebind/idm", request -> {
            String name = CloudServer.decodeForm(content(request)).get("name");
            JSONArray bound = new JSONArray();
            for (Object entry : (JSONArray) server.readJson("repair/idm.json")) {
                if (((JSONObject) entry).getString("idm").equals(name)) {
                    bound.add(entry);
                }
            }
            return CloudServer.ok(CloudServer.state(0, "", bound));
        });
    }

    // ---- area rules, fault codes, translations -------------------------------------------------------------------

    private static void lookups(CloudServer server) throws IOException {
        // rules/zones.json: {"devices": {sno: usable times}, "refused": [position prefixes]}
        server.callService("draronex.net.zonerule", "/zone_rule/ifallow", request -> {
            Map<String, String> form = CloudServer.decodeForm(content(request));
            JSONObject rules = (JSONObject) server.readJson("rules/zones.json");
            String position = form.getOrDefault("position", "");
            boolean allowed = !position.isEmpty();
            for (Object refused : rules.getJSONArray("refused")) {
                allowed &= !position.startsWith((String) refused);
            }
            JSONObject info = new JSONObject(true);
            info.put("sno", form.get("devid"));
            info.put("serverNow", Long.toString(System.currentTimeMillis()));
            info.put("state", allowed);
            info.put("usableTimes", rules.getJSONObject("devices").getIntValue(form.get("devid")));
            return CloudServer.ok(CloudServer.state(0, "", info));
        });
        // faultcodes.json: {brand: {dtc (decimal): {lang: text}}}
        server.callService("draronex-pubquery", "/malCode/findCode", request -> {
            Map<String, String> form = CloudServer.decodeForm(content(request));
            JSONObject brand = ((JSONObject) server.readJson("faultcodes.json")).getJSONObject(form.get("brand"));
            JSONArray found = new JSONArray();
            for (String dtc : form.getOrDefault("dtcValue", "").split(",")) {
                JSONObject texts = brand == null ? null : brand.getJSONObject(dtc);
                if (texts != null) {
                    JSONObject code = new JSONObject(true);
                    code.put("dtcValue", dtc);
                    code.put("text", texts.containsKey(form.get("lang")) ? texts.getString(form.get("lang")) : texts.getString("en"));
                    found.add(code);
                }
            }
            return CloudServer.ok(found.toJSONString());
        });
        // translations.json: {category: {originLang>destLang: {key: value}}}
        server.pad("GetTransResults", request -> {
            JSONObject query = request.json();
            JSONObject table = ((JSONObject) server.readJson("translations.json")).getJSONObject(query.getString("category"));
            JSONObject pairs = table == null ? null : table.getJSONObject(query.getString("originLang") + ">" + query.getString("destLang"));
            JSONArray values = new JSONArray();
            for (Object key : query.getJSONArray("transKeys")) {
                values.add(pairs != null && pairs.containsKey(key) ? pairs.getString((String) key) : key);
            }
            return CloudServer.ok(new JSONObject(Map.of("transValues", values)));
        });
    }

    // ---- logs and reports ----------------------------------------------------------------------------------------

    private static void logs(CloudServer server) throws IOException {
        server.callService("draronex.net.diagnosis_data", "/applog/upload", request -> {
            server.store("applog", content(request));
            return CloudServer.ok(CloudServer.ok(true));
        });
        server.route(CloudServer.HTTPS, "/logsvc/log/upload", request -> {
            String parameters = request.form().get("parameters");
            if (parameters == null || parameters.isEmpty()) {
                return CloudServer.state(1, "no log", false);
            }
            server.store("diagnosislog", parameters);
            return CloudServer.state(0, "", true);
        });
        server.pad("ReportDiagnoseRecord", request -> {
            server.store("diagnoserecord", request.text);
            return CloudServer.ok(isOk(true));
        });
        server.pad("ReportLocation", request -> {
            String position = request.json().getString("Position");
            boolean ok = position != null && !position.isEmpty();
            if (ok) {
                server.store("location", request.text);
            }
            return CloudServer.ok(isOk(ok));
        });
    }

    // ---- OEM sign-in (a plain stand-in) ------------------------------------------------------------------------

    private static void oemSignIn(CloudServer server) throws IOException {
        // oem/accounts.json: {"FCA": [{"username", "password"}]}; a sign-in's token is kept until its logout
        server.route(CloudServer.HTTPS, "/autoauth/login/", request -> {
            JSONObject login = request.json();
            JSONObject answer = new JSONObject(true);
            for (Object account : ((JSONObject) server.readJson("oem/accounts.json")).getJSONArray("FCA")) {
                JSONObject a = (JSONObject) account;
                if (a.getString("username").equals(login.getString("username")) && a.getString("password").equals(login.getString("password"))) {
                    String token = UUID.randomUUID().toString();
                    server.writeJson("oem/tokens/" + token + ".json", a.getString("username"));
                    answer.put("code", 0);
                    answer.put("IdToken", token);
                    answer.put("ExpiresIn", 3600);
                    return answer;
                }
            }
            answer.put("code", 401);
            answer.put("message", "wrong username or password");
            return answer;
        });
        server.route(CloudServer.HTTPS, "/autoauth/logout/", request -> {
            String token = String.valueOf(request.header("Authorization"));
            boolean known = !token.contains("/") && new File(server.data(), "oem/tokens/" + token + ".json").delete();
            return known ? new JSONObject(Map.of("code", 0)) : new JSONObject(Map.of("code", 401, "message", "not signed in"));
        });
    }

    // ---- helpers ----------------------------------------------------------------------------------------------

    private static JSONObject isOk(boolean ok) {
        return new JSONObject(Map.of("IsOK", ok));
    }

    /** The Content of a CallService parameter. */
    private static String content(CloudServer.Request request) {
        String content = request.json().getString("Content");
        return content == null ? "" : content;
    }

    private static JSONObject json(CloudServer server, String name) {
        Object value = server.readJson(name);
        return value instanceof JSONObject ? (JSONObject) value : new JSONObject(true);
    }
}
