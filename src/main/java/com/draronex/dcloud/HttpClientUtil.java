/*
 * Static HTTP helpers built on HttpURLConnection. openPostConnection prepares a POST, and postText
 * and postAndCheck add headers and a UTF-8 body to it. readResponse drains a 200 reply, unzipping
 * gzip, into a string. postEncrypted sends a 16-character key in a seed header and AES-decrypts
 * the Base64 reply with that key. getText does a plain GET through the same reader.
 */
package com.draronex.dcloud;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import pinyin.CryptoUtils;

public final class HttpClientUtil {
    /**
     * Any timeout of zero or below becomes 50000 ms. The caller must still write the body and read
     * the reply.
     */
    public static HttpURLConnection openPostConnection(String url, int connTimeout, int readTimeout) throws IOException {
        if (connTimeout <= 0)
            connTimeout = 50000;
        if (readTimeout <= 0)
            readTimeout = 50000;
        HttpURLConnection conn = null;
        URL newURL = new URL(url);
        conn = (HttpURLConnection) newURL.openConnection();
        conn.setRequestMethod("POST".toUpperCase(Locale.ENGLISH));

        conn.setConnectTimeout(connTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setDoInput(true);
        if (conn.getRequestMethod().equals("POST")) {
            conn.setDoOutput(true);
        }
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
        // A chunk length of 0 tells HttpURLConnection to use its default chunk size, so the body
        // is streamed instead of buffered.
        conn.setChunkedStreamingMode(0);
        conn.setInstanceFollowRedirects(true);
        return conn;
    }

    /**
     * Returns null for any reply code other than 200. Otherwise it returns the body decoded with
     * the given charset name, and an empty 200 body gives "".
     */
    public static String readResponse(HttpURLConnection conn, String encoding) throws IOException {
        InputStream is = conn.getInputStream();
        int len = 0;
        byte[] datas = null;
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            //压缩编码
            String encode = conn.getContentEncoding();
            if (encode != null && !encode.trim().equals("")) {
                // Only a Content-Encoding containing "gzip" is unwrapped; any other encoding is
                // read as raw bytes.
                if (encode.indexOf("gzip") >= 0) {
                    is = new GZIPInputStream(is);
                }
            }
            // size is the free space left in datas after len. Example: after 8192 bytes the buffer
            // is full and size is 0, so the next 2048 bytes go into the temporary buffer. datas
            // then doubles to 16384, size grows by the old length to 8192, and the bytes are
            // copied in at 16384 - 8192 = 8192, which equals len. After the count update, len is
            // 10240 and size is 6144.
            int size = 8 * 1024;
            datas = new byte[size];
            try {
                byte[] buffer = null;
                int readCount = 0;
                while (true) {
                    if (size > 0)
                        readCount = is.read(datas, len, size);
                    else {
                        buffer = new byte[2 * 1024];
                        readCount = is.read(buffer, 0, buffer.length);
                        if (readCount > 0) {
                            size += datas.length * 2 - datas.length;
                            datas = Arrays.copyOf(datas, datas.length * 2);
                            System.arraycopy(buffer, 0, datas, datas.length -  size, readCount);
                        }
                    }
                    if (readCount > 0) {
                        len += readCount;
                        size -= readCount;//总大小不能超过原始的长度
                        continue;
                    } else
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any other exception is wrapped so the method still throws only IOException, and
                // the finally block closes the stream on both paths.
                throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
            } finally {
                if (is != null)
                    is.close();
            }
        } else {
            is.close();
        }
        return (datas != null && datas.length > 0) ? new String(datas, 0, len, encoding) : null;
    }

    /**
     * Returns the decrypted reply bytes only when key is exactly 16 characters and the reply is
     * non-empty. In every other case the result is null, even after a successful request.
     */
    public static byte[] postEncrypted(String url, String text, String key) throws IOException {
//创建url
        URL url1 = new URL(url);

//获取connection
        HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
        conn.setRequestMethod("POST");

        conn.setConnectTimeout(50000);
        conn.setReadTimeout(50000);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);

//设置请求头

        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
        boolean decode = false;
        // The seed header and decryption depend on this check. A 16-character ASCII key is 16
        // UTF-8 bytes, which is a 128-bit AES key.
        if (key != null && key.length() == 16) {
            conn.setRequestProperty("Draronex_Seed", CryptoUtils.encodeSeed(key.getBytes("UTF-8")));
            decode = true;
        }

        if (text != null && !text.trim().equals("")) {
            byte[] contentByte = text.getBytes("utf-8");
            conn.setRequestProperty("Content-Length", String.valueOf(contentByte.length));
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(contentByte);
            outputStream.flush();
            outputStream.close();
        }
        // The reply is read as ASCII because a decrypting reply is expected to be Base64 text.
        String resultString = readResponse(conn, "ascii");
        byte[] result = null;
        if (!TextUtils.isEmpty(resultString) && decode) {
            try {
                // Text that is not valid Base64 throws IllegalArgumentException; this is caught
                // and printed, and the method returns null.
                byte[] resultData = Base64.decode(resultString, Base64.NO_WRAP);
                if (!TextUtils.isEmpty(key)) {

                    try {
                        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                        // The same key bytes sent in the seed header serve as the AES key in ECB
                        // mode with PKCS5 padding. A decryption failure disconnects and is
                        // rethrown as IOException.
                        SecretKey secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
                        cipher.init(Cipher.DECRYPT_MODE, secretKey);
                        result = cipher.doFinal(resultData);
                    } catch (Exception e) {
                        conn.disconnect();
                        throw new IOException(e);
                    }
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        conn.disconnect();
        return result;
    }

    /**
     * headers must be non-null and each entry is added as a request property. An empty text sends
     * no body. The reply goes through readResponse with UTF-8.
     */
    public static String postText(String url, String text, Map<String, String> headers, int connTimeout, int readTimeout) throws IOException {
        String result = null;
        HttpURLConnection conn = openPostConnection(url, connTimeout, readTimeout);
        if (headers.size() > 0) {
            Iterator<String> it = headers.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                conn.addRequestProperty(key, headers.get(key));
            }
        }
        if (!TextUtils.isEmpty(text)) {
            byte[] contentByte = text.getBytes("UTF-8");
            conn.setRequestProperty("Content-Length", String.valueOf(contentByte.length));
            conn.connect();
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(contentByte);
            outputStream.flush();
            outputStream.close();
        } else {
            conn.connect();
        }
        result = readResponse(conn, "UTF-8");
        conn.disconnect();
        return result;
    }

    /**
     * Uses a 10000 ms connect and 5000 ms read timeout. text must be non-null. Only the reply code
     * is checked: 200 or 201 gives true, and the body is never read.
     */
    public static boolean postAndCheck(String url, String text, Map headers) throws IOException {
        int respCode = 0;
        HttpURLConnection conn = openPostConnection(url, 10000, 5000);
        if (headers.size() > 0) {
            Iterator<String> it = headers.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                conn.addRequestProperty(key, (String) headers.get(key));
            }
        }
            byte[] contentByte = text.getBytes("UTF-8");
            conn.setRequestProperty("Content-Length", String.valueOf(contentByte.length));
            conn.connect();
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(contentByte);
            outputStream.flush();
            outputStream.close();
        respCode = conn.getResponseCode();
        conn.disconnect();
        return respCode == HttpURLConnection.HTTP_OK || respCode == HttpURLConnection.HTTP_CREATED;
    }

    /// <summary>
    /// 获取网页内容
    /// </summary>
    public static String getText(String url) throws IOException  {
        String result = null;
        // a plain GET, with openPostConnection's default timeouts
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(50000);
        conn.setReadTimeout(50000);
        conn.connect();
        result = readResponse(conn, "UTF-8");
        return result;
    }
}
