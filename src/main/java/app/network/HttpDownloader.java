/*
 * Wraps HttpURLConnection for resumable file downloads, one-file multipart uploads and small
 * string or JSON requests. downloadFile and downloadFlawlessFile load a DownloadCache for the url
 * and target path and open a GET that asks only for the remaining bytes when the total size is
 * already known. They then stream 16 KB chunks into the cache; the second writes to a temporary
 * target and commits it only once the reply is complete. uploadFile and the request methods build
 * a connection, write any body through getRequestStream and read the reply through
 * getResponseStream. Failures surface as DownloadException, and DownloadWorker runs downloadFile
 * and reports its states.
 */
package app.network;

import android.text.TextUtils;

import app.archive.DownloadCache;
import app.archive.DownloadInfo;

import com.alibaba.fastjson.util.IOUtils;
import com.draronex.appcore.zoo.OnlineDataDownloadHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * This class provides methods to connect to the internet and download
 * files.
 */
@Deprecated
public final class HttpDownloader
{
    /**
     * Downloads a file.
     *
     * @param url : The url of the file.
     * @param savePath : The path to save.
     * @param listener : Used to listening download progress.
     */
    public static void downloadFile(String url, String savePath, ProgressListener listener) throws DownloadException
    {
        // The task only carries the url and target path into DownloadCache.load; everything after
        // reads cache.task instead.
        final DownloadInfo task = new DownloadInfo();
        task.clearHash();
        task.setUrl(url);
        task.clearUsername();
        task.clearPassword();
        task.setTargetPath(savePath);
        task.setTotalSize(0);
        task.setCurrentSize(0);

        // The info read back from the cache, not the zeroes set on task above, supplies the Range
        // start and end and receives the sizes learned from the reply.
        DownloadCache cache = DownloadCache.load(task);
        final DownloadInfo info = cache.task;
        InputStream is = null;
        HttpURLConnection hc = null;
        try
        {
            long fileSize = info.getTotalSize();
            // A null return means the URL was malformed or the connection failed with an
            // IOException; a status other than 200 or 206 instead throws a DownloadException
            // carrying that status, which the catch below does not wrap.
            hc = openRangeConnection(url, info.getCurrentSize(), fileSize);
            if (hc == null)
            {
                throw new DownloadException(10000, "downloadFile urlConnection is null .");
            }
            // A server that ignores the Range header answers 200 with the whole body, which is
            // then written from the start instead of after the bytes already saved.
            if (hc.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                info.setCurrentSize(0);
            }

            if (fileSize == 0)
            {
                // When no total was known, no Range header was sent, so the full reply's
                // Content-Length becomes the total, e.g. 50000; it is -1 when the server sends no
                // length.
                fileSize = hc.getContentLength();
                info.setTotalSize(fileSize);
            }
            // Only an explicit zero length fails here; -1 passes and the body is read until the
            // stream ends.
            if (fileSize == 0)
            {
                throw new DownloadException(10000, "content length is 0.");
            }
            is = getResponseStream(hc);

            // If the cache cannot be opened the download fails without writing anything.
            if (!cache.open())
            {
                throw new DownloadException(10001, "cache open failed.");
            }

            try
            {
                byte[] buff = new byte[16 * 1024];
                int n;
                while ((n = is.read(buff)) > 0)
                {
                    cache.write(buff, n);
                    // save runs after every chunk and before the completion check, so the last
                    // chunk is saved too.
                    cache.save();

                    // Stop once the expected size has been reached. A reply without a length
                    // (-1) is read to its end.
                    if (info.getTotalSize() > 0 && info.getTotalSize() <= info.getCurrentSize())
                    {
                        break;
                    }

                    // The callback is skipped for the chunk that reaches a known total, so
                    // listeners never see a finished count from this loop; an exception thrown by
                    // the listener is printed and the download goes on.
                    if (listener != null)
                    {
                        try
                        {
                            listener.onDownloadFileProgressChanged(url, savePath, info.getCurrentSize(), info.getTotalSize());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            finally
            {
                // close runs even when a read or write throws, before the outer catch wraps the
                // error.
                cache.close();
            }

        }
        catch (IOException e)
        {
            // Only IOExceptions are rewrapped, with code 10001; DownloadExceptions thrown in the
            // try keep their own code and message.
            e.printStackTrace();
            throw new DownloadException(10001, e.getMessage());
        }
        finally
        {
            // The connection is disconnected before its stream is closed, and errors from closing
            // are ignored so they cannot replace an exception already propagating.
            if (hc != null)
            {
                hc.disconnect();
            }

            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (Exception ignored)
                {
                }
            }
        }
    }


    /**
     * Works like downloadFile but reports no progress and routes the data through the cache's
     * temporary target, so nothing is committed unless the reply is complete.
     */
    public static void downloadFlawlessFile(String url, String savePath) throws DownloadException
    {
        final DownloadInfo task = new DownloadInfo();
        task.clearHash();
        task.setUrl(url);
        task.clearUsername();
        task.clearPassword();
        task.setTargetPath(savePath);
        task.setTotalSize(0);
        task.setCurrentSize(0);

        DownloadCache cache = DownloadCache.load(task);
        final DownloadInfo info = cache.task;
        InputStream is = null;
        HttpURLConnection hc = null;
        try
        {
            long fileSize = info.getTotalSize();
            hc = openRangeConnection(url, info.getCurrentSize(), fileSize);
            if (hc == null)
            {
                throw new DownloadException(10000, "downloadFlawlessFile urlConnection is null .");
            }
            // A server that ignores the Range header answers 200 with the whole body, which is
            // then written from the start instead of after the bytes already saved.
            if (hc.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                info.setCurrentSize(0);
            }

            if (fileSize == 0)
            {
                fileSize = hc.getContentLength();
                info.setTotalSize(fileSize);
            }
            if (fileSize == 0)
            {
                throw new DownloadException(10000, "content length is 0.");
            }
            is = getResponseStream(hc);

            // Data goes to a temporary target and is committed only when the total size is
            // reached, or at the end of a reply without a length. A stream that ends early leaves
            // nothing committed and fails.
            if (!cache.openTemp())
            {
                throw new DownloadException(10001, "cache open failed.");
            }

            try
            {
                byte[] buff = new byte[16 * 1024];
                int n;
                while ((n = is.read(buff)) > 0)
                {
                    cache.write(buff, n);
                    cache.save();

                    // Commit once the expected size has been reached
                    if (info.getTotalSize() > 0 && info.getTotalSize() <= info.getCurrentSize())
                    {
                        cache.commit();
                        break;
                    }
                }
                // A total of -1 (no Content-Length) means the end of the stream marks completion,
                // so the data is committed; a known total still above the current size means the
                // stream ended early. If the loop broke after committing, the current size is at
                // least the total and neither branch runs.
                if (info.getTotalSize() < 0)
                {
                    cache.commit();
                }
                else if (info.getTotalSize() > info.getCurrentSize())
                {
                    throw new DownloadException(10001, "download incomplete.");
                }
            }
            finally
            {
                cache.close();
            }

        }
        catch (Exception e)
        {
            // Every failure, including the DownloadExceptions thrown above and the HTTP-status one
            // from openRangeConnection, is rewrapped with code 10001 and only its message is kept,
            // e.g. a 404 becomes code 10001 with message "http error".
            e.printStackTrace();
            throw new DownloadException(10001, e.getMessage());
        }
        finally
        {
            if (hc != null)
            {
                hc.disconnect();
            }

            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Uploads a file.
     *
     * @param filePath : The file path.
     * @param url : The upload url.
     * @param params : The request parameters
     * @param fileNameNoPath  : The file name; the file's own name is used when empty.
     * @return : Return the response data when success.
     * @throws DownloadException : Will be thrown  when an error occurs.
     */
    public static String uploadFile(String filePath,
                                    String url,
                                    HashMap<String, String> params,
                                    String fileNameNoPath) throws DownloadException
    {
        // The boundary is the current time in milliseconds as decimal text. Each part opens with
        // CRLF, two dashes and the boundary, and the body closes with the same delimiter plus two
        // trailing dashes. With boundary 123 and params {a=1}, the body starts --123, CRLF, the
        // disposition line for a, a blank line and 1, followed by CRLF--123, which opens the file
        // part.
        final String BOUNDARY = System.currentTimeMillis() + "";
        final String BOUNDARY_PREFIX = "\r\n--";
        String PREFIX = BOUNDARY_PREFIX + BOUNDARY + "\r\n";
        String LAST_BOUNDARY = BOUNDARY_PREFIX + BOUNDARY + "--" + "\r\n";

        String params_content = "";
        // params must not be null: size() is called before the try, so a null map throws a
        // NullPointerException that is not wrapped in a DownloadException.
        if (params.size() > 0)
        {
            for (String key : params.keySet())
            {
                params_content += PREFIX;
                params_content += String.format(Locale.ENGLISH,
                                                "Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s",
                                                key,
                                                params.get(key));
            }
        }

        RandomAccessFile raf = null;
        OutputStream os = null;
        HttpURLConnection hc;
        try
        {
            String prefixUrl = params_content;
            prefixUrl += PREFIX;

            // An empty or null fileNameNoPath falls back to the last path segment of filePath,
            // e.g. /data/x/log.zip gives log.zip.
            String filename = TextUtils.isEmpty(fileNameNoPath) ? new File(filePath).getName() : fileNameNoPath;
            prefixUrl += String.format(Locale.ENGLISH,
                                       "Content-Disposition: form-data; name=\"file\"; filename=\"%s\"\r\n"
                                           + "Content-Type: application/octet-stream\r\n"
                                           + "Content-Transfer-Encoding: binary\r\n" + "\r\n", filename);

            // Every part prefix begins with CRLF; the first one is dropped so the body starts
            // directly with the dashes and the boundary.
            if (prefixUrl.startsWith("\r\n"))
            {
                prefixUrl = prefixUrl.substring(2);
            }

            final byte[] pre = prefixUrl.getBytes("UTF-8");
            final byte[] end = LAST_BOUNDARY.getBytes("UTF-8");

            raf = new java.io.RandomAccessFile(filePath, "r");
            // The announced length counts the encoded prefix, the whole file and the closing
            // delimiter, which matches the bytes written below because the file is copied to its
            // end.
            final long pls = pre.length + raf.length() + end.length;
            // A null connection from openUploadConnection makes getRequestStream throw a
            // NullPointerException, which the generic catch reports as code 10012.
            hc = openUploadConnection(url, pls, BOUNDARY);
            os = getRequestStream(hc);

            os.write(pre, 0, pre.length);
            System.gc();
            byte[] ebuf = new byte[2048];

            int len;
            while ((len = raf.read(ebuf)) > 0)
            {
                os.write(ebuf, 0, len);
            }
            os.write(end, 0, end.length);
            os.flush();
            os.close();
        }
        catch (UnsupportedEncodingException e)
        {
            // Send-phase failures map to 10011 for an unsupported charset and to 10012 for
            // anything else, including the 10002 DownloadException from getRequestStream, whose
            // code is replaced.
            throw new DownloadException(10011, e.getMessage());
        }
        catch (Exception e)
        {

            throw new DownloadException(10012, e.getMessage());
        }
        finally
        {
            IOUtils.close(os);
            IOUtils.close(raf);
            System.gc();
        }

        InputStream is = null;
        try
        {
            // The reply is read only for status 200. Any other status throws 10013, which passes
            // through because only IOExceptions are caught here, while a failing getResponseCode
            // becomes 10014.
            if (hc.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                is = getResponseStream(hc);
                byte[] buf = new byte[2048];
                int pos = 0;
                int readBytes;
                // At most the first 2048 bytes of the reply are kept: once pos reaches the buffer
                // length, the next read asks for zero bytes and the pos check ends the loop. For a
                // 3000-byte reply the text holds its first 2048 bytes; an empty reply returns
                // null.
                while ((readBytes = is.read(buf, pos, buf.length - pos)) >= 0 && pos < buf.length)
                {
                    pos += readBytes;
                }
                if (pos > 0)
                {
                    String info = new String(buf, 0, pos, "UTF-8");
                    return info;
                }
            }
            else
            {
                throw new DownloadException(10013, "reponseCode=" + hc.getResponseCode());
            }
            return null;
        }
        catch (IOException e)
        {
            throw new DownloadException(10014, e.getMessage());
        }
        finally
        {
            try
            {
                // Disconnect errors are ignored so they cannot hide the result or an exception
                // from the try block.
                hc.disconnect();
            }
            catch (Exception ignored)
            {
            }
            IOUtils.close(is);
            System.gc();
        }
    }

    /**
     * HttpURLConnection.getInputStream throws for error statuses such as 404 or 500, so that
     * failure surfaces here as code 10001 and callers that check the status afterwards only see
     * non-error statuses.
     */
    public static InputStream getResponseStream(HttpURLConnection urlConnection) throws DownloadException
    {
        try
        {
            return urlConnection.getInputStream();
        }
        catch (IOException e)
        {
            throw new DownloadException(10001, e.getMessage());
        }
    }

    /**
     * Wraps the IOException from opening the request body as code 10002; output must be enabled on
     * the connection, which createConnection does only for POST and openUploadConnection always
     * does.
     */
    public static OutputStream getRequestStream(HttpURLConnection urlConnection) throws DownloadException
    {
        try
        {
            return urlConnection.getOutputStream();
        }
        catch (IOException e)
        {
            throw new DownloadException(10002, e.getMessage());
        }
    }

    /**
     * Configures but does not open a connection: a timeout of 0 or less becomes 3000 ms, the read
     * timeout is fixed at 10 s, and an empty method becomes GET. Output is enabled only for the
     * exact string POST. Returns null for a malformed URL or any IOException, including the
     * ProtocolException that setRequestMethod throws for an unknown method name.
     */
    public static HttpURLConnection createConnection(String url, int timeout, String method, String contentType)
    {
        HttpURLConnection urlConnection = null;
        try
        {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            timeout = timeout > 0 ? timeout : 3000;
            method = TextUtils.isEmpty(method) ? "GET" : method;
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod(method);
            if (!TextUtils.isEmpty(contentType))
            {
                urlConnection.setRequestProperty("Content-Type", contentType);
            }
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Charset", "UTF-8");
            urlConnection.setRequestProperty("User-Agent",
                                             "(Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Safari/537.36 LXH)");
            if ("POST".equals(method))
            {
                urlConnection.setDoOutput(true);
            }
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            return urlConnection;
        }
        catch (MalformedURLException e1)
        {
            e1.printStackTrace();
            urlConnection = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            urlConnection = null;
        }

        return urlConnection;
    }

    /**
     * Opens a GET and connects at once; the header bytes=start-end is sent only when end is
     * positive, so a download with end 0 asks for the whole file. Statuses 200 and 206 return the
     * connection. Any other status disconnects and throws a DownloadException whose code is that
     * status, e.g. 416 gives code 416. A malformed URL or IOException returns null.
     */
    public static HttpURLConnection openRangeConnection(String url, long start, long end) throws DownloadException
    {
        HttpURLConnection hc = null;
        try
        {
            URL u = new URL(url);
            HttpURLConnection urlConnection = null;
            urlConnection = (HttpURLConnection) u.openConnection();
            int timeout = 3000;

            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(10000);

            if (end > 0)
            {
                urlConnection.setRequestProperty("Range", "bytes=" + start + "-" + end);
            }

            String method = TextUtils.isEmpty("GET") ? "GET" : "GET";
            urlConnection.setRequestMethod(method);

            urlConnection.connect();
            int respCode = urlConnection.getResponseCode();
            if (respCode == HttpURLConnection.HTTP_OK || respCode == 206)
            {
                hc = urlConnection;
            }
            else
            {
                urlConnection.disconnect();
                throw new DownloadException(respCode, "http error");
            }
            return hc;
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            hc = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            hc = null;
        }

        return hc;
    }

    /**
     * Prepares a multipart POST with a 40 s connect timeout, no read timeout set here, the
     * boundary in the Content-Type, and chunked streaming with the default chunk size since the
     * argument is 0. It connects before returning, so the caller writes the body next; null is
     * returned for a malformed URL or an IOException.
     */
    public static HttpURLConnection openUploadConnection(String url, long contentLength, String boundary)
    {
        HttpURLConnection hc = null;
        try
        {
            URL u = new URL(url);
            HttpURLConnection urlConnection = null;
            urlConnection = (HttpURLConnection) u.openConnection();
            int timeout = 40000;

            String method = "POST";
            method = TextUtils.isEmpty(method) ? "GET" : method;

            urlConnection.setConnectTimeout(timeout);
            urlConnection.setRequestProperty("Content-Length", String.valueOf(contentLength));
            urlConnection.setRequestMethod(method);

            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Charset", "UTF-8");
            urlConnection.setRequestProperty(
                "User-Agent",
                "(Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Safari/537.36)");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.connect();

            hc = urlConnection;

            return hc;
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            hc = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            hc = null;
        }

        return hc;
    }

    /**
     * Plain alias of requestString with the same arguments and result.
     */
    public static String request(String url, String method, String contentType, String body, int connTimeout)
        throws DownloadException, IOException
    {
        return requestString(url, method, contentType, body, connTimeout);
    }

    /**
     * Writes body as UTF-8 only when it is non-empty and method is exactly POST, then returns the
     * whole reply as UTF-8 text for status 200, or null otherwise. method must be non-null when
     * body is non-empty, since equals is called on it. Error statuses already fail inside
     * getResponseStream with code 10001.
     */
    public static String requestString(String url, String method, String contentType, String body, int connTimeout)
        throws DownloadException, IOException
    {
        HttpURLConnection urlConnection = createConnection(url, connTimeout, method, contentType);
        if (urlConnection == null)
        {
            throw new DownloadException(10000, "requestString urlConnection is null .");
        }

        if (!TextUtils.isEmpty(body) && method.equals("POST"))
        {
            byte[] data = body.getBytes("UTF-8");
            urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
            OutputStream os = getRequestStream(urlConnection);
            os.write(data);
            os.flush();
            os.close();
        }

        InputStream in = getResponseStream(urlConnection);

        String s = null;
        if (urlConnection.getResponseCode() == 200)
        {
            String encode = urlConnection.getContentEncoding();
            if (encode != null && !encode.trim().equals(""))
            {
                // A Content-Encoding containing gzip wraps the stream, so the text below is built
                // from the decompressed bytes.
                if (encode.indexOf("gzip") >= 0)
                {
                    in = new GZIPInputStream(in);
                }
            }

            byte[] buff = new byte[4 * 1024];
            int ofs = 0;
            int offset = ofs;
            int maxLength = buff.length - ofs;
            try
            {
                int num;
                byte[] tempBuff;
                while (true)
                {
                    if (maxLength <= 0)
                    {
                        // Buffer is full: read a chunk aside and double the buffer
                        tempBuff = new byte[512];
                        num = in.read(tempBuff, 0, tempBuff.length);
                        if (num <= 0)
                        {
                            break;
                        }
                        int oldSize = buff.length;
                        // The free space grows by the old size as the buffer doubles. Example:
                        // with 4096 bytes filled and a 300-byte side read, the buffer becomes 8192
                        // bytes, and after the update below offset is 4396 and maxLength is 3796.
                        maxLength += oldSize * 2 - oldSize;
                        buff = Arrays.copyOf(buff, oldSize * 2);
                        for (int i = 0; i < num; i++)
                        {
                            buff[oldSize + i] = tempBuff[i];
                        }
                        tempBuff = null;
                    }
                    else
                    {
                        num = in.read(buff, offset, maxLength);
                    }

                    if (num <= 0)
                    {
                        break;
                    }

                    offset += num;
                    maxLength -= num;
                }

                // An empty body leaves s null; a read error is printed and also leaves s null,
                // since s is set only after the loop ends normally.
                if (offset > 0)
                {
                    s = new String(buff, 0, offset, "UTF-8");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // An IOException from closing still leaves the method, as its signature allows.
                in.close();
                urlConnection.disconnect();
            }
        }
        else
        {
            // For non-error statuses other than 200, e.g. 204, the stream is closed and null
            // returned.
            in.close();
            urlConnection.disconnect();
        }

        return s;
    }

    /**
     * Reads the reply the same way as requestString, with a fixed JSON Content-Type and the
     * default 3000 ms connect timeout. Each entry of paramHeads is set after createConnection, so
     * a key such as Content-Type or User-Agent replaces the default value. paramHeads must be
     * non-null, and its keys and values must be Strings or the casts throw ClassCastException.
     */
    public static String requestJson(String url, String method, String body, HashMap paramHeads)
        throws DownloadException, IOException
    {
        HttpURLConnection urlConnection = createConnection(url, 0, method, "application/json;charset=UTF-8");

        for (Object entrysObj : paramHeads.entrySet())
        {
            Map.Entry entry = (Map.Entry) entrysObj;
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            urlConnection.setRequestProperty(key, value);
        }

        if (!TextUtils.isEmpty(body) && method.equals("POST"))
        {
            byte[] data = body.getBytes("UTF-8");
            urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
            OutputStream os = getRequestStream(urlConnection);
            os.write(data);
            os.flush();
            os.close();
        }

        InputStream in = getResponseStream(urlConnection);

        String s = null;
        if (urlConnection.getResponseCode() == 200)
        {
            String encode = urlConnection.getContentEncoding();
            if (encode != null && !encode.trim().equals(""))
            {
                if (encode.indexOf("gzip") >= 0)
                {
                    in = new GZIPInputStream(in);
                }
            }

            byte[] buff = new byte[4 * 1024];
            int ofs = 0;
            int offset = ofs;
            int maxLength = buff.length - ofs;
            try
            {
                int num;
                byte[] tempBuff;
                while (true)
                {
                    if (maxLength <= 0)
                    {
                        // Buffer is full: read a chunk aside and double the buffer
                        tempBuff = new byte[512];
                        num = in.read(tempBuff, 0, tempBuff.length);
                        if (num <= 0)
                        {
                            break;
                        }
                        int oldSize = buff.length;
                        maxLength += oldSize * 2 - oldSize;
                        buff = Arrays.copyOf(buff, oldSize * 2);
                        for (int i = 0; i < num; i++)
                        {
                            buff[oldSize + i] = tempBuff[i];
                        }
                        tempBuff = null;
                    }
                    else
                    {
                        num = in.read(buff, offset, maxLength);
                    }

                    if (num <= 0)
                    {
                        break;
                    }

                    offset += num;
                    maxLength -= num;
                }

                // As in requestString, an empty body or a failed read returns null.
                if (offset > 0)
                {
                    s = new String(buff, 0, offset, "UTF-8");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                in.close();
                urlConnection.disconnect();
            }
        }
        else
        {
            in.close();
            urlConnection.disconnect();
        }

        return s;
    }

    /**
     * Called after each chunk that does not reach a known total, with the current size and the
     * total, which is -1 when the server sent no length.
     */
    public interface ProgressListener
    {

        void onDownloadFileProgressChanged(String url, String saveFile, long alreadySize, long totalSize);
    }

    /**
     * The code is one of the internal values used in this class (10000 to 10014) or an HTTP status
     * from openRangeConnection.
     */
    public static final class DownloadException extends Exception
    {
        private int code;

        public DownloadException(int code, String s)
        {
            super(s);
            this.code = code;
        }
    }

    public static class DownloadJob implements Runnable
    {
        public String url;
        public String savePath;

        public interface ResultCallback
        {
        }

        public ResultCallback listener;

        @Override
        public void run()
        {
        }
    }

    /**
     * Downloads url to fileName with downloadFile and serves as its progress listener; url and
     * fileName must be set before run. Every state report casts callback to
     * OnlineDataDownloadHandler, so a callback of another type throws ClassCastException.
     */
    public final static class DownloadWorker implements Runnable, ProgressListener
    {
        public String url;
        public String fileName;
        public StatusCallback callback;

        public DownloadWorker()
        {

        }

        @Override
        public final void run()
        {
            // States reported: 1 before the download, 4 after it returns, 5 if any exception
            // escapes; progress reports use 2.
            try
            {
                if (callback != null)
                {
                    ((OnlineDataDownloadHandler) callback).reportDownloadState(url, 1, "start");
                }

                downloadFile(url, fileName, this);

                if (callback != null)
                {
                    ((OnlineDataDownloadHandler) callback).reportDownloadState(url, 4, "success");
                }
            }
            catch (Exception e)
            {
                if (callback != null)
                {
                    ((OnlineDataDownloadHandler) callback).reportDownloadState(url, 5, "failed");
                }
            }
        }

        @Override
        public final void onDownloadFileProgressChanged(String url, String saveFile, long alreadySize, long totalSize)
        {
            // The progress text is current/total, e.g. 16384/50000, or 16384/-1 when the length is
            // unknown; the worker's own url is reported.
            if (callback != null)
            {
                ((OnlineDataDownloadHandler) callback).reportDownloadState(this.url, 2, "" + alreadySize + "/" + totalSize);
            }
        }

        public interface StatusCallback
        {
        }

    }


}
