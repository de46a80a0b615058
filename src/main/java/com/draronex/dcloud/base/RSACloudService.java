/*
 * Talks to a cloud service over an encrypted session. A random AES key is RSA-encrypted with a
 * bundled public key and sent to the "SecuritySessionInfo" action, and the returned session id
 * plus that key form a CloudSession. That session is shared by every instance through the static
 * currentSession, which sessionLock guards. Calls flow request → requestWithRetry → postRequest →
 * parseResponse, and requestWithRetry first gets a session from getValidSession or createSession.
 * parseResponse pulls ciphertext out of an XML body, checks an RSA signature over request id plus
 * ciphertext, then AES-decrypts, optionally decompresses, and maps the JSON to the requested
 * result type.
 */
package com.draronex.dcloud.base;

import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.archive.ArchiveUtils;
import appcontext.AppContextHolder;
import app.network.RequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.BaseCloudService;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.parameter.GetSecuritySessionInfoParameter;
import com.draronex.dcloud.result.GetSecuritySessionInfoResult;

import pinyin.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class RSACloudService extends BaseCloudService {

    /**
     * Monitor guarding currentSession; createSession holds it for the whole network fetch, so
     * getValidSession callers on other threads wait until a new session is stored or the fetch
     * fails.
     */
    public static final Object sessionLock = new Object();
    /**
     * Static, so it is shared by all subclasses; null until the first successful createSession and
     * reset to null by requestWithRetry when the server reports an expired session.
     */
    public static CloudSession currentSession = null;

    public RSACloudService(String baseUrl) {
        super(baseUrl);
    }

    // Utility method to get current session if valid
    public static CloudSession getValidSession() {
        synchronized (sessionLock) {
            // A session counts as usable only while its id is set and the clock is before
            // expiryTime. createSession sets that time five minutes ahead of the server's expiry,
            // so the session is replaced before the server would reject it.
            if (currentSession != null &&
                    currentSession.sessionId != null &&
                    System.currentTimeMillis() < currentSession.expiryTime)
                return currentSession;
        }
        return null;
    }

    // Sends the encrypted parameters with the session headers and parses the response
    public final OperatingResult postRequest(String url, String encryptedParams, TypeReference typeReference, CloudSession session, String iv, String contentEncoding) {
        // Null here tells requestWithRetry that nothing was sent, for example when encryption
        // produced no text.
        if (TextUtils.isEmpty(encryptedParams)) return null;

        String requestId = UUID.randomUUID().toString();
        Map<String, String> headers = new HashMap<>();
        headers.put("XT-Request-Id", requestId);
        // session must be non-null; the server uses this id to find the AES key it received, and
        // the iv in the next header to decrypt the parameters.
        headers.put("XT-Session-Id", session.sessionId);
        headers.put("XT-Session-Iv", iv);
        if (!TextUtils.isEmpty(contentEncoding)) headers.put("XT-Content-Encoding", contentEncoding);

        Map<String, String> params = new HashMap<>();
        params.put("parameters", encryptedParams);
        try {
            RequestBuilder builder = RequestBuilder.create();
            builder.url = url;
            builder.addHeaders(headers);
            builder.addParams(params);
            builder.buildBody(false);
            try (Response response = builder.executeForResponse()) {
                // The response is decrypted with the session key and the same iv sent in the
                // request, and its signature is checked against this requestId; try-with-resources
                // closes the response afterward.
                return parseResponse(response, requestId, session.key, iv, typeReference);
            }
        }
        catch (Exception ex) {
            // Network and parse failures end up as a null result instead of an exception.
            ex.printStackTrace();
        }
        return null;
    }

    // Encrypts the parameter, gzipping it first when large, and retries once with a new session when the old one expired
    public final OperatingResult requestWithRetry(String url, Object parameter, TypeReference typeReference, int timeout, int readTimeout) {
        String contentEncoding = "";
        CloudSession session = getValidSession();
        // createSession stores the new session in currentSession itself, so later calls reuse it
        // until it expires.
        if (session == null) session = createSession();
        if (session == null) return null;

        String iv = CryptoUtils.generateIv();
        byte[] contentByteArray = parameter.toString().getBytes(StandardCharsets.UTF_8);
        // Payloads over 1024 bytes are compressed before encryption: a 1025-byte string is
        // compressed, while a 1024-byte one is sent as is. The "gzip" value travels in the
        // XT-Content-Encoding header.
        if (contentByteArray.length > 1024) {
            try {
                contentByteArray = ArchiveUtils.compressBytes(contentByteArray);
                contentEncoding = "gzip";
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        // Each request gets a fresh iv, and the same value goes in the XT-Session-Iv header so the
        // server can decrypt.
        String encryptedParams = CryptoUtils.encrypt(contentByteArray, session.key, iv);
        OperatingResult operatingResult = postRequest(url, encryptedParams, typeReference, session, iv, contentEncoding);
        // The log below treats 100108 as an expired session. Only one retry happens, and it reuses
        // the already compressed bytes, re-encrypted under the new key with a new iv.
        if (operatingResult != null && operatingResult.ErrorCode == 100108) {
            Log.d("RSACloudService", "session expired, refreshing and retrying...");
            // Cleared first so getValidSession cannot hand back the rejected session while
            // createSession runs.
            synchronized (sessionLock) { currentSession = null; }
            session = createSession();
            if (session == null) return null;
            iv = CryptoUtils.generateIv();
            encryptedParams = CryptoUtils.encrypt(contentByteArray, session.key, iv);
            operatingResult = postRequest(url, encryptedParams, typeReference, session, iv, contentEncoding);
        }
        return operatingResult;
    }

    // Requests a new session key/ID from the server
    public final OperatingResult<GetSecuritySessionInfoResult> fetchSecuritySessionInfo(String aesPassword) {
        String iv = CryptoUtils.generateIv();
        String requestId = UUID.randomUUID().toString();
        Map<String, String> headers = new HashMap<>();
        headers.put("XT-Session-Iv", iv);
        headers.put("XT-Key-Code", "Key01");
        headers.put("XT-Request-Id", requestId);

        GetSecuritySessionInfoParameter parameter = new GetSecuritySessionInfoParameter();
        String androidId = Settings.Secure.getString(AppContextHolder.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null id or this one fixed value is sent as an empty string.
        if (androidId == null || "9774d56d682e549c".equals(androidId)) androidId = "";
        parameter.cpuId = androidId;
        // Yields a six-digit number from 100000 to 999999, since nextInt(900000) returns 0 to
        // 899999.
        parameter.random = new Random().nextInt(900000) + 100000;
        // The AES key travels only inside the RSA-encrypted block, so the server can reply under
        // that key without the key appearing in clear.
        parameter.aesPassword = aesPassword;
        String content = parameter.toString();
        String encryptedContent = null;

        try {
            byte[] publicKeyBytes = Base64.decode(CryptoUtils.getPublicKey(), Base64.NO_WRAP);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            // PKCS#1 v1.5 encrypts a single block, so the parameter text must fit in the key's
            // modulus size minus 11 bytes. If doFinal throws, the exception is printed and
            // encryptedContent stays null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encryptedBytes = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            encryptedContent = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        params.put("parameters", encryptedContent);
        try {
            RequestBuilder builder = RequestBuilder.create();
            builder.url = resolveUrl("SecuritySessionInfo");
            builder.addHeaders(headers);
            builder.addParams(params);
            builder.buildBody(false);
            try (Response response = builder.executeForResponse()) {
                // No session exists yet, so the reply is decrypted with the freshly generated
                // aesPassword and this request's iv.
                return parseResponse(response, requestId, aesPassword, iv, new TypeReference<OperatingResult<GetSecuritySessionInfoResult>>() {});
            }
        }
        catch (Exception ex) {
            Log.e("RSACloudService", "get session failed: " + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

    // Parse and validate server response
    public final <TResult> OperatingResult<TResult> parseResponse(Response response, String requestId, String aesPassword, String iv, TypeReference<OperatingResult<TResult>> typeReference) {
        // 20001 covers both a missing or non-2xx response and, further down, a body without
        // ciphertext.
        if (response == null || !response.isSuccessful()) return new OperatingResult<TResult>(20001);
        // Error code header check
        String errorCode = response.headers().get("XT-Error-Code");
        // A nonzero XT-Error-Code header ends parsing before the body is read and returns that
        // number as the error code; this is how requestWithRetry sees 100108.
        if (errorCode != null && !errorCode.equals("0")) return new OperatingResult<>(Integer.parseInt(errorCode));
        // Extract and decrypt response body
        String parameters;
        try {
            parameters = response.body().string();
        }
        catch (IOException ex) {
            // rethrown unchecked so the method needs no throws clause
            throw sneakyThrow(ex);
        }
        String encryptedContent = null;
        if (!TextUtils.isEmpty(parameters)) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // reject DOCTYPE declarations so no external entities get resolved
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException e) {
                // the parser does not support this feature
            }
            try {
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputStream is = null;
                try {
                    is = new ByteArrayInputStream(parameters.getBytes("UTF-8"));
                    Document doc = db.parse(is);
                    // The ciphertext is the text of the first child of the first string element.
                    // Parse errors are printed and leave encryptedContent null, which yields 20001
                    // below.
                    NodeList nodes = doc.getElementsByTagName("string");
                    is.close();
                    if (nodes != null && nodes.getLength() != 0) encryptedContent = nodes.item(0).getFirstChild().getTextContent();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                catch (SAXException e) {
                    e.printStackTrace();
                }
                finally {
                    if (is != null) try {
                        is.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(encryptedContent)) return new OperatingResult<>(20001);

        // Signature check
        String sign = response.headers().get("XT-Sign");
        // A missing XT-Sign header gives 20002, the same code as a failed verification.
        if (TextUtils.isEmpty(sign)) return new OperatingResult(20002);
        if (!TextUtils.isEmpty(sign)) {
            // The signed text is the request id directly followed by the Base64 ciphertext, with
            // no separator; id "abc" and ciphertext "XYZ=" give "abcXYZ=".
            String text = String.format(Locale.ENGLISH, "%s%s", requestId, encryptedContent);
            String publicKey = CryptoUtils.getPublicKey();
            boolean isVerified = false;
            try {
                byte[] publicKeyBytes = Base64.decode(publicKey, Base64.NO_WRAP);
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PublicKey publicKeyObj = keyFactory.generatePublic(keySpec);
                // Verification uses the same bundled public key as session setup; any exception
                // leaves isVerified false, which returns 20002.
                Signature signature = Signature.getInstance("SHA256WithRSA");
                signature.initVerify(publicKeyObj);
                signature.update(text.getBytes(StandardCharsets.UTF_8));
                // Base64.DEFAULT decoding accepts line breaks inside the header value, unlike the
                // NO_WRAP decoding used for the body.
                byte[] signatureBytes = Base64.decode(sign, Base64.DEFAULT);
                isVerified = signature.verify(signatureBytes);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            if (!isVerified) {
                Log.e("RSACloudService", "verify sign error!");
                return new OperatingResult(20002);
            }
        }

        // Any non-empty XT-Content-Encoding selects the decompressing branch; the header's actual
        // value is not checked.
        String contentEncoding = response.headers().get("XT-Content-Encoding");
        if (!TextUtils.isEmpty(encryptedContent) && !TextUtils.isEmpty(encryptedContent)) {
            String content = null;
            if (!TextUtils.isEmpty(contentEncoding)) {
                byte[] encryptedBytes = null;
                try {
                    // aesPassword and iv are hex text turned back into bytes; for sessions, the
                    // key text is what createSession built from 16 random bytes.
                    SecretKeySpec aesKey = new SecretKeySpec(CryptoUtils.hexToBytes(aesPassword), "AES");
                    IvParameterSpec ivSpec = new IvParameterSpec(CryptoUtils.hexToBytes(iv));
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, aesKey, ivSpec);
                    encryptedBytes = cipher.doFinal(Base64.decode(encryptedContent, Base64.NO_WRAP));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Decompression comes after decryption because the sending side compresses before
                // it encrypts.
                content = ArchiveUtils.decompressToString(encryptedBytes);
            }
            else {
                try {
                    SecretKeySpec aesKey = new SecretKeySpec(CryptoUtils.hexToBytes(aesPassword), "AES");
                    IvParameterSpec ivSpec = new IvParameterSpec(CryptoUtils.hexToBytes(iv));
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, aesKey, ivSpec);
                    byte[] contentBytes = cipher.doFinal(Base64.decode(encryptedContent, Base64.NO_WRAP));
                    content = new String(contentBytes, StandardCharsets.UTF_8);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Empty or failed decryption falls through to null rather than an error code, so
            // callers see the same null as for a network failure in postRequest.
            if (!TextUtils.isEmpty(content)) return JSON.parseObject(content, typeReference);
        }
        return null;
    }

    // Create and validate session, save session info
    public final CloudSession createSession() {
        synchronized (sessionLock) {
            byte[] bytes = new byte[16];
            // The 16 random bytes become the session's AES key, kept as hex text and sent to the
            // server inside fetchSecuritySessionInfo's RSA block.
            new SecureRandom().nextBytes(bytes); // populate with random bytes
            String aesPassword = CryptoUtils.bytesToHex(bytes);

            OperatingResult<GetSecuritySessionInfoResult> operatingResult = fetchSecuritySessionInfo(aesPassword);
            if (operatingResult != null && operatingResult.isSuccess() && operatingResult.Result != null) {
                String sessionId = operatingResult.Result.sessionId;
                // The server gives the remaining lifetime in seconds. For 3600, this is 3,600,000
                // ms, and expiryTime = now + 3,600,000 − 300,000, so the client stops using the
                // session after 55 minutes. Under 300 s, expiry is already past and
                // getValidSession below returns null.
                long remainingTime = operatingResult.Result.remainingExpirationTime * 1000L;
                synchronized (sessionLock) {
                    currentSession = new CloudSession();
                    currentSession.sessionId = sessionId;
                    currentSession.key = aesPassword;
                    currentSession.expiryTime = System.currentTimeMillis() + remainingTime - 300000L;
                }
                // Returning through getValidSession applies the same expiry check to the new
                // session.
                return getValidSession();
            }
            Log.e("RSACloudService", "failed to get session");
            return null;
        }
    }

    // Resolves the action name to its URL and sends the request
    public final <TResult> OperatingResult<TResult> request(String actionUrl, Object targetActionParameter, TypeReference<OperatingResult<TResult>> typeReference, int connectTimeout, int readTimeout) {
        // resolveUrl turns the action name into a full URL, the same way fetchSecuritySessionInfo
        // resolves "SecuritySessionInfo".
        return requestWithRetry(resolveUrl(actionUrl), targetActionParameter, typeReference, connectTimeout, readTimeout);
    }

    /**
     * The generic cast lets a checked exception be thrown without a throws clause; the erased cast
     * does nothing at run time, so the original IOException propagates. The declared
     * RuntimeException return only lets callers write throw sneakyThrow(ex).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Session id, AES key and expiry time of the current security session
    public static final class CloudSession {
        public String sessionId;
        /**
         * Hex text of the 16-byte AES key, decoded again for each decryption.
         */
        public String key;
        /**
         * Epoch milliseconds, already shortened by the five-minute margin set in createSession.
         */
        public long expiryTime;
    }
}
