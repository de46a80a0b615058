/*
 * Fluent builder for one HTTP request. Callers fill url, headers, params, file paths or jsonBody,
 * then one of buildGetUrl, buildBody or buildMultipart creates requestBuilder. executeForString or
 * executeForResponse then adds the headers and runs the request synchronously. The url field must
 * be set before a build step, and a build step must run before either execute method. Clients are
 * cached statically per TimeoutLevel type, so builders with the same level share one client and
 * its timeouts.
 */
package app.network;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class RequestBuilder {
   public Request.Builder requestBuilder;
   public String url;
   public LinkedHashMap<String, String> headers;
   public LinkedHashMap<String, String> params;
   public LinkedHashMap<String, String> files;
   public Object jsonBody;

   /**
    * Created by the first builder of each TimeoutLevel type and reused by every later one.
    */
   public static final HashMap<String, OkHttpClient> CLIENTS = new HashMap<>();
   public TimeoutLevel config;

   public static RequestBuilder create() {
      return new RequestBuilder(TimeoutLevel.T30S);
   }

   /**
    * Connection failures are not retried here; DNS goes through TimedDns with the level's timeout.
    */
   public RequestBuilder(TimeoutLevel cfg) {
      config = cfg;
      OkHttpClient client = CLIENTS.get(config.type);
      if (client == null) {
         String type = config.type;
         OkHttpClient.Builder builder = new OkHttpClient.Builder();

         builder.connectTimeout(config.timeout, TimeUnit.SECONDS);
         builder.writeTimeout(config.timeout, TimeUnit.SECONDS);
         builder.readTimeout(config.timeout, TimeUnit.SECONDS);
         builder.retryOnConnectionFailure(false);
         builder.proxy(Proxy.NO_PROXY);

         builder.dns(new TimedDns(config.timeout));

         OkHttpClient built = builder.build();
         CLIENTS.put(type, built);
      }
   }

   /**
    * Merges into params; a repeated key overwrites the value but keeps its first position. Null
    * values are kept here and skipped when the request is built.
    */
   public final RequestBuilder addParams(Map<String, String> params) {
      if (params == null) return this;

      if (this.params == null) {
         this.params = new LinkedHashMap<>(16);
      }

      for (Map.Entry<String, String> entry : params.entrySet()) {
         this.params.put(entry.getKey(), entry.getValue());
      }

      return this;
   }

   /**
    * Maps a form part name to a local file path for buildMultipart.
    */
   public final RequestBuilder addFiles(Map<String, String> files) {
      if (files == null) return this;

      if (this.files == null) {
         this.files = new LinkedHashMap<>(16);
      }

      for (Map.Entry<String, String> entry : files.entrySet()) {
         this.files.put(entry.getKey(), entry.getValue());
      }

      return this;
   }

   /**
    * Builds a multipart POST and sends it at once, returning the body string as executeForString
    * does. Params with null values and paths that do not exist are skipped. With no parts left,
    * MultipartBody.Builder.build throws IllegalStateException to the caller.
    */
   public final String buildMultipart() {
      MultipartBody.Builder builder = (new MultipartBody.Builder()).setType(MultipartBody.FORM);
      Map<String, String> paramMap = this.params;
      if (paramMap != null && paramMap.size() > 0) {
         Iterator<Map.Entry<String, String>> paramIterator = this.params.entrySet().iterator();

         while (paramIterator.hasNext()) {
            Map.Entry<String, String> entry = paramIterator.next();
            if (entry != null && entry.getValue() != null) {
               String key = entry.getKey();
               String value = entry.getValue();
               builder.addFormDataPart(key, value);
            }
         }
      }

      if (this.files != null && this.files.size() > 0) {
         Iterator<Map.Entry<String, String>> fileIterator = this.files.entrySet().iterator();

         while (fileIterator.hasNext()) {
            Map.Entry<String, String> entry = fileIterator.next();
            String path = entry.getValue();
            File file = new File(path);
            if (file.exists()) {
               // The content type is guessed from the text after the last '/', e.g.
               // "/sdcard/log.txt" looks up "log.txt"; an unknown extension yields a part with no
               // media type.
               String fileName = path.substring(path.lastIndexOf("/") + 1);
               String contentType = URLConnection.getFileNameMap().getContentTypeFor(fileName);
               RequestBody fileBody = RequestBody.create(file, contentType == null ? null : MediaType.parse(contentType));
               String key = entry.getKey();
               String partFileName = file.getName();
               builder.addFormDataPart(key, partFileName, fileBody);
            }
         }
      }

      RequestBody body = builder.build();
      this.requestBuilder = (new Request.Builder()).url(this.url).post(body);
      return this.executeForString();
   }

   /**
    * Never null once constructed, since the constructor fills CLIENTS for this type.
    */
   public final OkHttpClient getClient() {
      return CLIENTS.get(this.config.type);
   }

   /**
    * Returns null on IOException; a returned Response is open and the caller must close it.
    */
   public final Response executeForResponse() {
      this.applyHeaders(this.requestBuilder);

      try {
         return this.getClient().newCall(this.requestBuilder.build()).execute();
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   public final RequestBuilder buildGetUrl() {
      this.requestBuilder = (new Request.Builder()).get();
      StringBuilder sb = new StringBuilder(this.url);
      if (this.params != null) {
         sb.append("?");

         try {
            Iterator<Map.Entry<String, String>> iterator = this.params.entrySet().iterator();

            while (iterator.hasNext()) {
               Map.Entry<String, String> entry = iterator.next();
               if (entry.getValue() == null) continue;
               sb.append(URLEncoder.encode(entry.getKey(), "utf-8"));
               sb.append("=");
               sb.append(URLEncoder.encode(entry.getValue(), "utf-8"));
               sb.append("&");
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Drops the trailing '&', or the lone '?' when params is empty or all its values are
         // null, which leaves url unchanged.
         sb.deleteCharAt(sb.length() - 1);
      }

      requestBuilder.url(sb.toString());
      return this;
   }

   /**
    * Both modes POST to url. With post true, the body is the JSON of params, or of jsonBody when
    * params is null, e.g. {a="1"} becomes {"a":"1"}; with both null it is an empty string sent as
    * JSON. With post false, the non-null params become a form-encoded body.
    */
   public final RequestBuilder buildBody(boolean post) {
      RequestBuilder builder = this;
      RequestBody requestBody = null;
      String jsonStr;
      if (post) {
         Object payload = builder.params;
         if (payload == null) payload = builder.jsonBody;

         if (payload == null) {
            jsonStr = "";
         } else {
            jsonStr = JSON.toJSONString(payload);
         }

         requestBody = RequestBody.create(jsonStr,
                 MediaType.parse("application/json; charset=utf-8"));
      } else {
         FormBody.Builder formBuilder = new FormBody.Builder();
         LinkedHashMap<String, String> params = builder.params;
         if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
               if (entry != null && entry.getValue() != null) {
                  String key = entry.getKey();
                  String value = entry.getValue();
                  formBuilder.add(key, value);
               }
            }
         }

         requestBody = formBuilder.build();
      }

      this.requestBuilder = (new Request.Builder()).post(requestBody).url(this.url);
      return this;
   }

   /**
    * Stored in headers, so a later call replaces the earlier value.
    */
   public final RequestBuilder setAuthorization(String authorization) {
      if (this.headers == null) {
         this.headers = new LinkedHashMap<>(16);
      }

      this.headers.put("Authorization", authorization);
      return this;
   }

   /**
    * Null header values are skipped. addHeader appends, so applying twice to the same builder
    * duplicates headers. executeForString and executeForResponse each apply them.
    */
   public final void applyHeaders(Request.Builder builder) {
      if (this.headers != null) {
         try {
            Iterator<Map.Entry<String, String>> iterator = this.headers.entrySet().iterator();

            while (iterator.hasNext()) {
               Map.Entry<String, String> entry = iterator.next();
               if (entry != null && entry.getValue() != null) {
                  builder.addHeader(entry.getKey(), entry.getValue());
               }
            }

         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Same merge rules as addParams; null header values are stored here but skipped by
    * applyHeaders.
    */
   public final RequestBuilder addHeaders(Map<String, String> params) {
      if (params == null) return this;

      if (this.headers == null) {
         this.headers = new LinkedHashMap<>(16);
      }

      Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

      while (iterator.hasNext()) {
         Map.Entry<String, String> entry = iterator.next();
         LinkedHashMap<String, String> headerMap = this.headers;
         String key = entry.getKey();
         String value = entry.getValue();
         headerMap.put(key, value);
      }

      return this;
   }

   /**
    * Returns the body of a 2xx response. A non-2xx status and an IOException both give "", which
    * cannot be told apart from an empty body. The response is closed in every case.
    */
   public final String executeForString() {
      this.applyHeaders(this.requestBuilder);

      try {
         Response response = this.getClient().newCall(this.requestBuilder.build()).execute();

         String result;
         try {
            if (response.isSuccessful()) {
               result = response.body().string();
               return result;
            }

            result = "";
            return result;
         } finally {
            if (response != null) {
               response.close();
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
         return "";
      }
   }
}
