/*
 * The vendor cloud's replacement for runs and tests on this machine (a stand-in, not the vendor's service): one
 * small server on the JDK's com.sun.net.httpserver, bound to the loopback address only. HTTPS on localhost:443 is
 * the channel host (region_host_ is localhost); plain HTTP serves the fixed ports that app.network.FixedHosts
 * points at this machine. It speaks the transports that the app's code speaks (see README.md, "The cloud's
 * replacement"): the RSA/AES session of RSACloudService, plain form and JSON, the seed-keyed replies of
 * HttpClientUtil.postEncrypted, the shared key of CryptoUtils.encrypt(String), and ranged downloads.
 * It keeps everything in the folder that the system property cloud.data names and answers from what is there
 * and from what earlier requests stored. The services themselves are in AccountService, PackageService and
 * DataService; licence, activation and purchase always refuse (AccountService).
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudServer {

    /** The bases that ServerUrlConfig gives the Pad and Upgrade services. */
    public static final String PAD = "/ps90svc/AuthService.asmx/";
    public static final String UPG = "/ugdsvc/UpgradeService.asmx/";
    public static final int HTTPS = 443;

    /** Answers one request: a T1 action gets the decrypted parameter text, a plain route the whole request. */
    public interface Action {
        Object answer(Request request) throws Exception;
    }

    /** A reply with its own status, type and headers; any other answer is sent as 200 (bytes, text or JSON). */
    public static final class Reply {
        public int status = 200;
        public String type = "application/json; charset=utf-8";
        public byte[] body = new byte[0];
        public final Map<String, String> headers = new LinkedHashMap<>();

        public static Reply status(int status) {
            Reply reply = new Reply();
            reply.status = status;
            return reply;
        }
    }

    /** One request as the handlers see it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers = new HashMap<>();
        public final byte[] body;
        /** T1: the decrypted parameter; elsewhere the body as UTF-8 text. */
        public String text;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = decodeForm(exchange.getRequestURI().getRawQuery());
            for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
                headers.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue().get(0));
            }
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            text = new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** The form fields of a urlencoded body, with the query's. */
        public Map<String, String> form() {
            Map<String, String> form = new LinkedHashMap<>(query);
            String type = header("Content-Type");
            if (type == null || !type.startsWith("multipart/")) {
                form.putAll(decodeForm(new String(body, StandardCharsets.UTF_8)));
            }
            return form;
        }

        /** The text (T1) or body as a JSON object; null when it is none. */
        public JSONObject json() {
            try {
                Object value = JSON.parse(text);
                return value instanceof JSONObject ? (JSONObject) value
                        : value instanceof String ? JSON.parseObject((String) value) : null;
            } catch (Exception e) {
                return null;
            }
        }

        /** The parts of a multipart body. */
        public List<Part> parts() {
            List<Part> parts = new ArrayList<>();
            String type = header("Content-Type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (at < 0) {
                return parts;
            }
            String boundary = type.substring(at + 9).replace("\"", "").split(";")[0].trim();
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headStart = start + delimiter.length + 2;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
                int next = indexOf(body, delimiter, headStart);
                if (headEnd < 0 || next < 0) {
                    break;
                }
                String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
                Part part = new Part();
                part.name = attribute(head, "name");
                part.fileName = attribute(head, "filename");
                int end = Math.max(headEnd + 4, next - 2);
                part.data = Arrays.copyOfRange(body, headEnd + 4, end);
                parts.add(part);
                start = next;
            }
            return parts;
        }

        private static String attribute(String head, String name) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }
    }

    /** One part of a multipart body. */
    public static final class Part {
        public String name;
        public String fileName;
        public byte[] data;

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static CloudServer instance;

    private final File data;
    private final PrivateKey privateKey;
    private final SSLContext ssl;
    private final Map<Integer, HttpServer> servers = new HashMap<>();
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final Map<String, Action> services = new ConcurrentHashMap<>();

    private CloudServer() throws Exception {
        data = dataFolder();
        KeyStore store = keyStore();
        char[] password = password();
        privateKey = (PrivateKey) store.getKey(store.aliases().nextElement(), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
    }

    /**
     * Starts the server once per JVM (the app's classes may be loaded more than once in a test run; the
     * system property cloud.server.started tells every loader that it runs).
     */
    public static synchronized void startOnce() throws Exception {
        if (instance != null || System.getProperty("cloud.server.started") != null) {
            return;
        }
        CloudServer server = new CloudServer();
        server.session(PAD);
        server.session(UPG);
        server.route(HTTPS, "/files/", server::download);
        server.pad("CallService", server::dispatchCallService);
        AccountService.register(server);
        PackageService.register(server);
        DataService.register(server);
        instance = server;
        System.setProperty("cloud.server.started", "true");
    }

    /** The data folder: the system property cloud.data. */
    public static File dataFolder() {
        File folder = new File(System.getProperty("cloud.data", "target/cloud-data"));
        folder.mkdirs();
        return folder;
    }

    /** The server's RSA public key, Base64 of its X.509 encoding: the setting cloud.public.key for the app. */
    public static String publicKey() throws Exception {
        KeyStore store = keyStore();
        java.security.cert.Certificate certificate = store.getCertificate(store.aliases().nextElement());
        return Base64.getEncoder().encodeToString(certificate.getPublicKey().getEncoded());
    }

    /** The AES key that CryptoUtils.encrypt(String) shares with this server, hex: the setting cloud.shared.key. */
    public static synchronized String sharedKey() throws IOException {
        File file = new File(dataFolder(), "keys/shared.key");
        if (!file.exists()) {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), hex(key).getBytes(StandardCharsets.US_ASCII));
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("cloud.keystore", "target/cloud/server.p12"))) {
            store.load(in, password());
        }
        return store;
    }

    private static char[] password() {
        return System.getProperty("cloud.keystore.password", "changeit").toCharArray();
    }

    public File data() {
        return data;
    }

    /** A file of the data folder; its parent folders are made. */
    public File file(String name) {
        File file = new File(data, name);
        file.getParentFile().mkdirs();
        return file;
    }

    /** The JSON of a data file, or null when there is none. */
    public Object readJson(String name) {
        File file = new File(data, name);
        try {
            return file.isFile() ? JSON.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public void writeJson(String name, Object value) throws IOException {
        Files.write(file(name).toPath(), JSON.toJSONString(value, true).getBytes(StandardCharsets.UTF_8));
    }

    /** Stores what a request sent, one file each under received/FOLDER; returns the file. */
    public synchronized File store(String folder, String content) throws IOException {
        File dir = file("received/" + folder + "/x").getParentFile();
        File file = new File(dir, String.format(Locale.ROOT, "%05d.json", dir.list().length + 1));
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The URL under which the server hands out a file of its data folder (GET, with Range). */
    public String fileUrl(File file) {
        String relative = data.toPath().toAbsolutePath().normalize().relativize(file.toPath().toAbsolutePath().normalize())
                .toString().replace(File.separatorChar, '/');
        StringBuilder url = new StringBuilder("https://localhost/files/");
        for (String segment : relative.split("/")) {
            url.append(encode(segment).replace("+", "%20")).append('/');
        }
        return url.substring(0, url.length() - 1);
    }

    // ---- registration -------------------------------------------------------------------------------------

    /** A T1 action under a base (PAD or UPG): the RSA/AES session's encrypted parameter and reply. */
    public void t1(String base, String action, Action handler) throws IOException {
        route(HTTPS, base + action, request -> encrypted(request, handler));
    }

    /** A T1 action under the Pad base. */
    public void pad(String action, Action handler) throws IOException {
        t1(PAD, action, handler);
    }

    /** A T1 action under the Upgrade base. */
    public void upg(String action, Action handler) throws IOException {
        t1(UPG, action, handler);
    }

    /** A service behind the Pad action CallService: the handler gets the request whose text is its parameter JSON. */
    public void callService(String serviceName, String invoke, Action handler) {
        services.put(serviceName + " " + invoke, handler);
    }

    private Object dispatchCallService(Request request) throws Exception {
        JSONObject call = request.json();
        Action handler = call == null ? null
                : services.get(call.getString("ServiceName") + " " + call.getString("Invoke"));
        return handler == null ? result(404, "no such service", null) : handler.answer(request);
    }

    /** A plain route (T2, T3, T7): port HTTPS for the channel host, else plain HTTP on that port. */
    public synchronized void route(int port, String path, Action handler) throws IOException {
        HttpServer server = servers.get(port);
        if (server == null) {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
            if (port == HTTPS) {
                HttpsServer https = HttpsServer.create(address, 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server = https;
            } else {
                server = HttpServer.create(address, 0);
            }
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "cloud-" + servers.size());
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            servers.put(port, server);
        }
        server.createContext(path, exchange -> serve(exchange, handler));
    }

    /** A T4 route: the reply goes back under the AES key that the Draronex_Seed header carries. */
    public void seeded(String path, Action handler) throws IOException {
        route(HTTPS, path, request -> {
            byte[] key = rsaDecrypt(request.header("Draronex_Seed"));
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] plain = toBytes(handler.answer(request));
            Reply reply = new Reply();
            reply.type = "text/plain; charset=us-ascii";
            reply.body = Base64.getEncoder().encode(aes.doFinal(plain));
            return reply;
        });
    }

    // ---- replies --------------------------------------------------------------------------------------------

    /** The T1 reply {ErrorCode, Message, Result}. */
    public static JSONObject result(int errorCode, String message, Object result) {
        JSONObject reply = new JSONObject(true);
        reply.put("ErrorCode", errorCode);
        reply.put("Message", message);
        reply.put("Result", result);
        return reply;
    }

    public static JSONObject ok(Object result) {
        return result(0, "", result);
    }

    /** The plain services' reply {code, msg, data}. */
    public static JSONObject state(int code, String msg, Object data) {
        JSONObject reply = new JSONObject(true);
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("data", data);
        return reply;
    }

    /** T5: what CryptoUtils.encrypt(String) makes, under the shared key ("+" sent as "[ADD]"). */
    public static String sharedEncrypt(String plain) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = aes(Cipher.ENCRYPT_MODE, sharedKey(), hex(iv), plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /** T5: reads what CryptoUtils.encrypt(String) made under the shared key. */
    public static String sharedDecrypt(String encrypted) throws Exception {
        byte[] data = Base64.getDecoder().decode(encrypted.replace("[ADD]", "+").trim());
        return new String(aes(Cipher.DECRYPT_MODE, sharedKey(), hex(Arrays.copyOf(data, 16)),
                Arrays.copyOfRange(data, 16, data.length)), StandardCharsets.UTF_8);
    }

    // ---- the T1 session -------------------------------------------------------------------------------------

    private void session(String base) throws IOException {
        route(HTTPS, base + "SecuritySessionInfo", request -> {
            String iv = request.header("XT-Session-Iv");
            String parameters = request.form().get("parameters");
            if (parameters == null || iv == null) {
                return Reply.status(400);
            }
            JSONObject info = JSON.parseObject(new String(rsaDecrypt(parameters), StandardCharsets.UTF_8));
            String key = info.getString("p");
            String id = UUID.randomUUID().toString();
            int lifetime = Integer.getInteger("cloud.session.seconds", 3600);
            sessions.put(id, new String[] {key, Long.toString(System.currentTimeMillis() + lifetime * 1000L)});
            JSONObject session = new JSONObject(true);
            session.put("SessionId", id);
            session.put("RemainingExpirationTime", lifetime);
            return sealed(request, ok(session), key, iv);
        });
    }

    private Object encrypted(Request request, Action handler) throws Exception {
        String iv = request.header("XT-Session-Iv");
        String[] session = sessions.get(String.valueOf(request.header("XT-Session-Id")));
        if (session == null || System.currentTimeMillis() > Long.parseLong(session[1])) {
            // unknown or expired: the client drops its session and asks for another
            Reply reply = new Reply();
            reply.headers.put("XT-Error-Code", "100108");
            return reply;
        }
        byte[] plain = aes(Cipher.DECRYPT_MODE, session[0], iv,
                Base64.getDecoder().decode(request.form().get("parameters")));
        if (request.header("XT-Content-Encoding") != null) {
            plain = gunzip(plain);
        }
        request.text = new String(plain, StandardCharsets.UTF_8);
        return sealed(request, handler.answer(request), session[0], iv);
    }

    /** The T1 reply: XML string of Base64 AES (session key, request IV), gzipped when long, signed. */
    private Reply sealed(Request request, Object answer, String key, String iv) throws Exception {
        if (answer instanceof Reply) {
            return (Reply) answer;
        }
        byte[] plain = toBytes(answer);
        Reply reply = new Reply();
        if (plain.length > 1024) {
            plain = gzip(plain);
            reply.headers.put("XT-Content-Encoding", "gzip");
        }
        String content = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, iv, plain));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update((request.header("XT-Request-Id") + content).getBytes(StandardCharsets.UTF_8));
        reply.headers.put("XT-Sign", Base64.getEncoder().encodeToString(signature.sign()));
        reply.type = "text/xml; charset=utf-8";
        reply.body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">" + content
                + "</string>").getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    /** What the app encrypted with the server's public key (Base64 of RSA/ECB/PKCS1). */
    private byte[] rsaDecrypt(String base64) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        return rsa.doFinal(Base64.getDecoder().decode(base64));
    }

    private static byte[] aes(int mode, String keyHex, String ivHex, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(unhex(keyHex), "AES"), new IvParameterSpec(unhex(ivHex)));
        return cipher.doFinal(input);
    }

    // ---- T7 downloads ---------------------------------------------------------------------------------------

    private Object download(Request request) throws IOException {
        File file = new File(data, URLDecoder.decode(request.path.substring("/files/".length()), "UTF-8"));
        if (!file.getCanonicalPath().startsWith(data.getCanonicalPath() + File.separator) || !file.isFile()) {
            return Reply.status(404);
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        String range = request.header("Range");
        Reply reply = new Reply();
        reply.type = "application/octet-stream";
        reply.headers.put("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            from = Long.parseLong(bounds[0].trim());
            if (!bounds[1].trim().isEmpty()) {
                to = Math.min(to, Long.parseLong(bounds[1].trim()));
            }
            if (from > to) {
                reply.status = 416;
                reply.headers.put("Content-Range", "bytes */" + length);
                return reply;
            }
            reply.status = 206;
            reply.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        if ("HEAD".equals(request.method)) {
            // the length of what a GET would send
            reply.headers.put("Content-Length", Long.toString(to - from + 1));
            return reply;
        }
        reply.body = new byte[(int) (to - from + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            in.readFully(reply.body);
        }
        return reply;
    }

    // ---- plumbing ---------------------------------------------------------------------------------------------

    private void serve(HttpExchange exchange, Action handler) throws IOException {
        try {
            Request request = new Request(exchange);
            Object answer = handler.answer(request);
            Reply reply;
            if (answer instanceof Reply) {
                reply = (Reply) answer;
            } else {
                reply = new Reply();
                reply.body = toBytes(answer);
                if (answer instanceof byte[]) {
                    reply.type = "application/octet-stream";
                }
            }
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (Exception e) {
            System.err.println("cloud: " + exchange.getRequestURI() + ": " + e);
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private static byte[] toBytes(Object answer) {
        if (answer instanceof byte[]) {
            return (byte[]) answer;
        }
        String text = answer instanceof String ? (String) answer : JSON.toJSONString(answer);
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static Map<String, String> decodeForm(String raw) {
        Map<String, String> form = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return form;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                // not a form: the raw text stays in request.text
                form.put(pair, "");
            }
        }
        return form;
    }

    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] gzip(byte[] plain) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(plain);
        }
        return out.toByteArray();
    }

    public static byte[] gunzip(byte[] zipped) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            return in.readAllBytes();
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public static String md5(byte[] bytes) throws Exception {
        return hex(java.security.MessageDigest.getInstance("MD5").digest(bytes));
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
