/*
 * Downloads over one shared OkHttpClient with 90-second timeouts and no proxy. fetchContentLength
 * learns a file's size with a HEAD request and falls back to GET, using the client held by
 * ClientHolder. downloadToFile runs a Call the caller built and streams its body into a file at a
 * given offset. It reports percentage progress, the final path or the error to a DownloadCallback.
 */
package app.network;

import android.util.Log;

import app.archive.FileUtils;
import app.util.DebugFlag;
import com.draronex.diagnostic.common.CultureUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDownloader {
   public OkHttpClient client;
   public static final int STATUS_OK = 0;

   static {
      MediaType.parse("application/json; charset=utf-8");
   }

   /** The same instance under the name most callers use. */
   public static final class Holder {
       public static final OkHttpDownloader INSTANCE = ClientHolder.INSTANCE;
   }

   /**
    * JVM lazy holder: the instance and its client are built on first access to this class.
    */
   public static final class ClientHolder {
      public static final OkHttpDownloader INSTANCE = new OkHttpDownloader();
   }

   /**
    * RetryInterceptor runs on every call, in addition to OkHttp's own retry on connection failure;
    * Proxy.NO_PROXY ignores any system proxy.
    */
   public OkHttpDownloader() {
      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      builder.readTimeout(90L, TimeUnit.SECONDS);
      builder.connectTimeout(90L, TimeUnit.SECONDS);
      builder.writeTimeout(90L, TimeUnit.SECONDS);
      builder.addInterceptor(new RetryInterceptor());
      builder.retryOnConnectionFailure(true);
      builder.proxy(Proxy.NO_PROXY);
      client = builder.build();
   }

   /**
    * Returns a positive Content-Length from a successful HEAD when there is one. Otherwise it
    * issues a GET and returns its body length, which OkHttp gives as -1 when unknown. A 404 on the
    * GET returns the value left from the HEAD step, usually 0. HEAD failures, including an
    * unparsable header, are printed and fall through to the GET; IOExceptions from the GET are
    * rethrown.
    */
   public final long fetchContentLength(String url) throws IOException {
      Response response = null;
      try {
         // Replaces this instance's client with the shared singleton's client.
         client = getClient(url);

         long contentLength = 0L;
         // Hosts under aliyuncs.com are asked with GET only, not HEAD.
         if (!Pattern.compile("^(https?://)?([^/]+\\.)?aliyuncs\\.com").matcher(url).find()) {
            Log.i("OkHttpUtil", "download request support HEAD... ");

            try {
               Request request = new Request.Builder().url(url).head().build();
               response = client.newCall(request).execute();
               if (response.isSuccessful()) {
                  String contentLengthStr = response.header("Content-Length");
                  if (contentLengthStr != null) {
                     contentLength = Long.parseLong(contentLengthStr);
                     if (contentLength > 0L) {
                        return contentLength;
                     }
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         } else {
            Log.i("OkHttpUtil", "download request not support HEAD... ");
         }

         CultureUtils.closeQuietly(response);
         Request request2 = new Request.Builder().url(url).build();
         response = client.newCall(request2).execute();
         if (response != null && response.code() == 404) {
            response.message();
            response.close();
            return contentLength;
         }

         return response.body().contentLength();
      } catch (IOException e) {
         e.printStackTrace();
         throw e;
      } finally {
         try {
            CultureUtils.closeQuietly(response);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * The argument is only logged when debugging is on; every caller gets the same shared client.
    */
   public static OkHttpClient getClient(String info) {
      if (DebugFlag.DebugFlagHolder.INSTANCE.enabled) {
         Log.d("OkHttpUtil", "request:" + info);
      }

      return OkHttpDownloader.ClientHolder.INSTANCE.client;
   }

   /**
    * offset is where writing starts in destinationFile, which allows a resume, and expectedBytes
    * is the full file size used for percentages. Exceptions thrown by the callbacks themselves are
    * also caught and passed to onError.
    */
   public final void downloadToFile(Call call, File destinationFile, long offset, long expectedBytes, DownloadCallback callback) {
      try (Response response = call.execute()) {
         if (response != null && response.isSuccessful()) {
            try (InputStream byteStream = response.body().byteStream();
                 RandomAccessFile raf = new RandomAccessFile(destinationFile, "rw")) {
               raf.seek(offset);
               byte[] buffer = new byte[2048];
               long totalRead = 0L;

               while (true) {
                  int bytesRead = byteStream.read(buffer);
                  if (bytesRead == -1) {
                     raf.close();
                     callback.onProgress(100, 0.0, expectedBytes);
                     String absolutePath = destinationFile.getAbsolutePath();
                     // A .tmp suffix marks an unfinished file: "/d/a.zip.tmp" is renamed to
                     // "/d/a.zip", and that path goes to onSuccess.
                     if (absolutePath.endsWith(".tmp")) {
                        String newPath = absolutePath.substring(0, absolutePath.length() - 4);
                        FileUtils.renameFile(absolutePath, newPath);
                        callback.onSuccess(newPath);
                     } else {
                        callback.onSuccess(absolutePath);
                     }
                     break;
                  }

                  totalRead += bytesRead;
                  raf.write(buffer, 0, bytesRead);
                  // Progress counts from the resume point: offset 1000 plus 1000 bytes read, with
                  // expectedBytes 4000, gives 2000/4000 = 0.5000, so 50 percent.
                  long totalDownloaded = offset + totalRead;
                  BigDecimal currentSize = new BigDecimal(totalDownloaded);
                  BigDecimal totalSize = new BigDecimal(expectedBytes);
                  BigDecimal percent = BigDecimal.ZERO;
                  // With expectedBytes 0 or less the percentage stays 0. Otherwise the division
                  // uses scale 4 with HALF_UP and intValue truncates, so 1/3 reports 33.
                  if (totalSize.compareTo(BigDecimal.ZERO) > 0) {
                     percent = currentSize.divide(totalSize, 4, RoundingMode.HALF_UP)
                             .multiply(new BigDecimal(100));
                  }

                  callback.onProgress(percent.intValue(), 0.0, totalDownloaded);
               }
            }
         } else {
            callback.onError(new CodedException("Response is not successful"));
         }
      } catch (IOException e) {
         e.printStackTrace();
         callback.onError(e);
      } catch (Exception e) {
         e.printStackTrace();
         callback.onError(e);
      }
   }
}
