/*
 * Calls a cloud service for the diagnostic link. It makes sure the shared session has a valid
 * login, reads the service name, invoke, content and content type from the packet, and sends them
 * with the session ID and culture through NetPadCloudAuthService. The status code and result
 * string go into the link's payload through sendResponse, and only then is the header key set and
 * the reply sent. The payload must be set before sendReply, because the reply carries the shared
 * link.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.diagnosis.ZooDispatchHandler;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.PacketBytes.ByteReader;
import app.archive.FileUtils;
import app.cloud.sync.SessionManager;
import appcontext.AppContextHolder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public final class ZooCallServiceProcessor extends ZooHandler {
   @Override
   public final void handle(ByteReader reader) {
      SessionManager session = DiagnosticAppManager.instance.packageLoader;
      OperatingResult loginResult = session.loginResult;
      boolean writeToFile = true;
      boolean loggedIn;
      // A login counts as valid only with a non-null result, error code 0 and a non-null Result;
      // the polling loop repeats the same test.
      if(loginResult != null && loginResult.ErrorCode == 0 && loginResult.Result != null) {
         loggedIn = true;
      } else {
         loggedIn = false;
      }

      if(!loggedIn) {
         session.loginIfExpired();

         // wait for the login to complete, polling every 400 ms
         int attempts = 0;
         while(true) {
            loginResult = DiagnosticAppManager.instance.packageLoader.loginResult;
            if(loginResult != null && loginResult.ErrorCode == 0 && loginResult.Result != null) {
               loggedIn = true;
            } else {
               loggedIn = false;
            }

            // The check comes before the sleep, so the loop tests at most seven times and sleeps
            // at most six times (about 2.4 seconds) before giving up.
            if(loggedIn || attempts > 5) {
               break;
            }

            CommonUtils.sleepQuietly(400);
            ++attempts;
         }
      }

      if(loggedIn) {
         LoginServiceResult login = (LoginServiceResult)loginResult.Result;
         // The four strings are read in packet order: service name, invoke, content, then content
         // type.
         String serviceName = reader.readString("UTF-8");
         String invoke = reader.readString("UTF-8");
         String content = reader.readString("UTF-8");
         String contentType = reader.readString("UTF-8");
         // Because && short-circuits, the flag byte is read only when counter is 1; otherwise the
         // reader stops after the content type and the result is sent inline.
         if(this.counter == 1 && reader.readByte() == 1) {
            writeToFile = true;
         } else {
            writeToFile = false;
         }

         String sessionId = login.SessionID;
         String culture = DiagnosticAppManager.instance.clientConfig.state.profile.getUserProfile2().getCulture();
         String serviceUri = DiagnosticAppManager.instance.clientConfig.state.profile.getModelProfile().getCloudPadServiceUri();
         // online services outside the "cn" culture go to the overseas host
         boolean useOverseasHost;
         // The contains test matches any culture with "cn" in it after lowercasing, so "zh-CN"
         // keeps the configured URI while "en-US" switches.
         if(!TextUtils.isEmpty(serviceName) && serviceName.startsWith("draronex.net.online_s") && !TextUtils.isEmpty(culture) && !culture.toLowerCase(Locale.ENGLISH).contains("cn")) {
            useOverseasHost = true;
         } else {
            useOverseasHost = false;
         }

         String uri = serviceUri;
         if(useOverseasHost) {
            uri = "https://us-diag.example/AuthService.asmx/";
         }

         NetPadCloudAuthService service = new NetPadCloudAuthService(uri);
         CallServiceParameter parameter = new CallServiceParameter();
         parameter.ServiceName = serviceName;
         parameter.Invoke = invoke;
         parameter.Content = content;
         parameter.ContentType = contentType;
         parameter.SessionID = sessionId;
         parameter.CultureInfo = culture;
         OperatingResult result;
         if(useOverseasHost) {
            TypeReference resultType = new TypeReference<OperatingResult<String>>() {
            };
            // Only the overseas request gets a form-encoded default content type; the callService
            // path sends the content type as read.
            if(TextUtils.isEmpty(parameter.ContentType)) {
               parameter.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
            }

            result = service.request("OnlineSCallService", parameter, resultType, 10000, 10000);
         } else {
            result = service.callService(parameter, new TypeReference<OperatingResult<String>>() {
            });
         }

         // A null or failed result triggers another login check and reports 65534 with an empty
         // string.
         if(result != null && result.isSuccess()) {
            String payload = (String)result.Result;
            if(writeToFile) {
               String filesDir = AppContextHolder.getContext().getFilesDir().getPath();
               String separator = File.separator;
               String dir = filesDir;
               // The separator is added only when missing, so the path ends in
               // temps/.CallServiceTemp either way.
               if(!filesDir.endsWith(separator)) {
                  dir = filesDir + separator;
               }

               String tempPath = dir + "temps" + separator + ".CallServiceTemp";
               // send the file path instead of the content when it was written
               if(FileUtils.writeString(tempPath, payload, false, "UTF-8")) {
                  payload = tempPath;
               }
            }

            this.sendResponse(0, payload);
         } else {
            DiagnosticAppManager.instance.packageLoader.loginIfExpired();
            this.sendResponse(65534, "");
         }
      } else {
         this.sendResponse(65534, "");
      }

      // The key is set to 65530 on every path, after the payload, and the shared link is then sent
      // through the responder.
      this.link.getHeader().getFixedHeader().setKey(65530);
      ((ZooDispatchHandler)this.responder).sendReply(this.link);
   }

   /**
    * Writes code and text into the link's payload; a null or empty text becomes "", so both
    * terminators are still written.
    */
   public final void sendResponse(int code, String text) {
      String value = text;
      if(TextUtils.isEmpty(text)) {
         value = "";
      }

      byte[] bytes = null;
      try {
         // If UTF-8 were unsupported, bytes stays null and the payload holds only the code and two
         // zero bytes.
         bytes = value.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
      }

      int length;
      if(bytes == null) {
         length = 0;
      } else {
         length = bytes.length;
      }

      // 2-byte status code, then the string twice, each null-terminated
      byte[] payload = new byte[(length + 1) * 2 + 2];
      // Only the low 16 bits of code are kept, high byte first; 65534 becomes 0xFF, 0xFE.
      payload[0] = (byte)((code & 0xff00) >> 8);
      payload[1] = (byte)(code & 255);
      if(bytes == null) {
         payload[2] = 0;
         payload[3] = 0;
      } else {
         System.arraycopy(bytes, 0, payload, 2, bytes.length);
         payload[bytes.length + 2] = 0;
         System.arraycopy(bytes, 0, payload, bytes.length + 2 + 1, bytes.length);
         payload[bytes.length * 2 + 2 + 1] = 0;
      }

      this.link.setPayload(payload);
   }
}
