/*
 * Downloads a URL into a local file with resume support. downloadFile measures the bytes already
 * on disk and asks getContentLength for the server's size. If the two match, it skips the
 * transfer; otherwise it sends a ranged GET, and saveResponse appends the body from the old end of
 * the file while reporting progress. Failures are retried by recursion while the task's retryCount
 * lasts, except an unknown host or a missing file. fetchToFile and writeStreamToFile form a
 * separate whole-file download without resume, and every request goes through the lazily created
 * singleton's client.
 */
package app.network;

import android.util.Log;

import com.draronex.diagnostic.download.HttpDownloadCallback;
import com.draronex.diagnostic.common.CommonUtils;
import logging.FormatLogger;
import app.util.DebugFlag;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ResumingDownloader {

    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
        MediaType.parse("application/json; charset=utf-8");
        new HashMap<>();
    }

    /**
     * Replaced by the singleton's client before each request, so another instance's own client
     * never sends anything.
     */
    public OkHttpClient client;

    /**
     * Read and write wait up to 20 s and connect up to 15 s; NO_PROXY makes requests ignore any
     * system proxy.
     */
    public ResumingDownloader() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(20, TimeUnit.SECONDS);
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);
        builder.writeTimeout(20, TimeUnit.SECONDS);
        builder.proxy(Proxy.NO_PROXY);

        this.client = builder.build();
    }

    /**
     * Returns the singleton's client whatever the URL; the URL is only logged.
     */
    public static OkHttpClient getClientForUrl(String url) {
        if (DebugFlag.Holder.INSTANCE.enabled) {
            Log.d("OkHttpUtil", "request:" + url);
        }
        return InstanceHolder.INSTANCE.client;
    }

    /** The same instance under the name most callers use. */
    public static final class Holder {
        public static final ResumingDownloader INSTANCE = InstanceHolder.INSTANCE;
    }

    /**
     * Holder idiom: class initialization builds the instance once, on first access to INSTANCE.
     */
    public static final class InstanceHolder {
        public static final ResumingDownloader INSTANCE = new ResumingDownloader();
    }

    /**
     * Returns true when the file is already complete or the transfer finished; cancel, failure or
     * exhausted retries give false, with errors sent to onError.
     */
    public final boolean downloadFile(DownloadCallback downloader) {
        DownloadTask task = downloader.taskInfo;
        try {
            File file = new File(task.localPath);
            // A 1000-byte partial file gives offset 1000 and the header bytes=1000-.
            long startPos = file.exists() ? file.length() : 0L;
            downloader.onInfo(task.localPath);
            String url = task.url;
            long contentLength = getContentLength(url, downloader);
            // A non-positive length means unknown, so the completeness shortcut is skipped and the
            // ranged request still runs.
            if (contentLength > 0L) {
                if (contentLength == startPos) {
                    downloader.onSuccess(task.localPath);
                    return true;
                }
                downloader.onSizeChanged(contentLength, startPos);
            }
            Request.Builder builder = new Request.Builder();
            builder.url(task.url);
            StringBuilder m = new StringBuilder("bytes=");
            m.append(startPos);
            m.append('-');
            builder.addHeader("RANGE", m.toString());
            Request request = builder.build();
            FormatLogger.print("%s download range...%d", "OkHttpUtil", Long.valueOf(startPos));

            OkHttpClient clientForUrl = getClientForUrl(url);
            this.client = clientForUrl;
            return saveResponse(clientForUrl.newCall(request), file, startPos, contentLength, task.bufferSize, downloader);

        } catch (Exception err) {
            err.printStackTrace();
            Log.w("OkHttpUtil", err.getMessage());
            // Other exceptions are retried after CommonUtils.sleepQuietly; each retry starts over
            // and so resumes from whatever length the file has reached.
            boolean retriable = !(err instanceof UnknownHostException) && !(err instanceof FileNotFoundException);
            if (task.retryCount > 0 && retriable) {
                task.retryCount = task.retryCount - 1;
                Log.d("OkHttpUtil", "retry download file, retry number is " + task.retryCount);
                CommonUtils.sleepQuietly(task.deletePath);
                return downloadFile(downloader);
            } else {
                // Final failures map to 400002 for an unknown host and 400001 otherwise.
                int code = err instanceof UnknownHostException ? 400002 : 400001;
                String message = err.getMessage();
                downloader.onError(new CodedException(code, message));
                return false;
            }
        }
    }

    /**
     * Writes the body at startPos so earlier bytes are kept. The downloader must be an
     * HttpDownloadCallback, because its task's canceled flag is read for each chunk.
     */
    public final boolean saveResponse(Call call, File outputFile, long startPos, long contentLength, int bufferSize, DownloadCallback downloader) throws IOException {
        long bytesReadTotal = 0;
        try (Response response = call.execute()) {
            if (response == null || !response.isSuccessful()) {
                downloader.onError(new Exception("Response is not successful"));
                return false;
            }
            try (ResponseBody body = response.body()) {
                // Clamped to 1024 to 8192: 0 gives 1024, 4096 stays, 65536 gives 8192.
                byte[] buffer = new byte[Math.min(Math.max(bufferSize, 1024), 8192)]; // coerce logic

                try (InputStream is = body.byteStream();
                     RandomAccessFile raf = new RandomAccessFile(outputFile, "rw")) {

                    // Without this seek, a ranged body would overwrite the start of the file.
                    raf.seek(startPos);

                    long startTime = System.currentTimeMillis();
                    int bytesRead;

                    while ((bytesRead = is.read(buffer)) != -1) {
                        // Cancel leaves the bytes written so far for a later resume.
                        if (((HttpDownloadCallback) downloader).task.canceled) {
                            return false;
                        }

                        bytesReadTotal += bytesRead;
                        raf.write(buffer, 0, bytesRead);

                        long totalRead = startPos + bytesReadTotal;

                        long currentTime = System.currentTimeMillis();
                        double duration = (currentTime - startTime) / 1000.0;

                        // This session's bytes per second since the loop began; 0 before a
                        // millisecond has passed.
                        double speed = (currentTime > startTime && bytesReadTotal >= 0 && duration != 0.0) ? (bytesReadTotal / duration) : 0.0;

                        if (contentLength > 0L) {
                            // Percent includes resumed bytes: startPos 500, 250 new bytes and
                            // length 1000 give 75, while the third argument is only 250.
                            downloader.onProgress((int) ((totalRead * 100) / contentLength), speed, bytesReadTotal);
                        }
                    }
                    downloader.onSuccess(outputFile.getAbsolutePath());
                }
            }
        }
        return true;
    }

    /**
     * Tries HEAD first, then falls back to a plain GET, whose declared body length is returned and
     * which OkHttp gives as -1 when unknown. A 404 goes to onError and returns a non-positive
     * value.
     */
    public final long getContentLength(String url, DownloadCallback downloader) throws IOException {
        long finalLength = 0;
        Response response = null;

        try {
            OkHttpClient clientForUrl = getClientForUrl(url);
            this.client = clientForUrl;

            // HEAD is skipped for aliyuncs.com hosts
            boolean supportHead = !Pattern.compile("^(https?://)?([^/]+\\.)?aliyuncs\\.com").matcher(url).find();

            if (!supportHead) {
                FormatLogger.logWithTag("VERBOSE", false, "%s download request not support HEAD...", "OkHttpUtil");
            } else {
                FormatLogger.logWithTag("VERBOSE", false, "%s download request support HEAD...", "OkHttpUtil");

                try {
                    Request request = new Request.Builder().url(url).head().build();
                    response = this.client.newCall(request).execute();

                    // A failed HEAD, a missing header or a non-positive value falls through to the
                    // GET.
                    if (response != null && response.isSuccessful()) {
                        String lenStr = response.header("Content-Length");
                        if (lenStr != null) {
                            finalLength = Long.parseLong(lenStr);
                            if (finalLength > 0) {
                                return finalLength;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            CommonUtils.closeQuietly(response);

            // No Range header; only the declared length is read, and the finally block closes the
            // body unread.
            Request getRequest = new Request.Builder().url(url).build();
            response = this.client.newCall(getRequest).execute();

            if (response == null || response.code() != 404) {
                return response.body().contentLength();
            }

            String message = response.message();
            response.close();
            downloader.onError(new CodedException(response.code(), message));
            return finalLength;

        } catch (IOException e2) {
            e2.printStackTrace();
            throw e2;
        } finally {
            try {
                CommonUtils.closeQuietly(response);
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }

    /**
     * Replaces any existing content; returns an empty string on a failed status, a write error or
     * an IOException.
     */
    public final String fetchToFile(String url, String fileName) {
        Request request = new Request.Builder().url(url).build();
        this.client = getClientForUrl(url);
        Call call = this.client.newCall(request);

        try {
            Response it = call.execute();

            if (it.isSuccessful() && writeStreamToFile(fileName, it)) {
                return fileName;
            }
            Log.e("okhttp", it.message());
            it.close();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public final boolean writeStreamToFile(String filePath, Response response) {
        InputStream is = response.body().byteStream();
        File file = new File(filePath);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);

            // Copies in 1 KiB chunks; an exception mid-copy returns false and leaves a partial
            // file.
            byte[] buffer = new byte[1024];
            while (true) {
                int len = is.read(buffer);
                if (len == -1) {
                    break;
                }
                fos.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both streams close either way; a close failure is only printed and does not change
            // the result.
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
        Log.i("OKHttp", ">>>>Download successful");
        return true;
    }

}
