/*
 * Handles message 0 by posting area-allow request parameters to the zone rule service and merging
 * the returned state and server time into the stored allow record, which is then saved through the
 * profile. loadAllowInfo supplies that record: it reads and decrypts a profile file, parses it,
 * falls back to a fresh record with 20 usable times, and stamps the current device serial number.
 * Both paths need settings with a profile, and message 0 also needs a login result.
 */
package com.draronex.appcore.thirdservice;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.DeviceIdentity;
import com.draronex.diagnostic.common.WorkerMachine;
import com.draronex.settings.LoginState;
import com.draronex.settings.ProfileStore;

import appcontext.AppContextHolder;

import app.archive.FileUtils;

import diagnosis.paths.ProfilePaths;

import pinyin.CryptoUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Objects;

public final class AreaAllowInfoManager extends WorkerMachine {

  /**
   * Read without a null check in loadAllowInfo, so it and its profile must be set before that
   * method runs.
   */
  public LoginState settings;

  public AreaAllowInfoManager(LoginState loginSettings) {
    super("AreaAllowInfoMgr$1");
    this.settings = loginSettings;
  }

  @Override
  public final void processMessage(Message msg) {
    // Only code 0 is handled; any other message is ignored.
    switch (msg.what) {
      case 0: {
        AreaAllowInfoServiceResult.RequestParams requestParams =
            (AreaAllowInfoServiceResult.RequestParams) msg.obj;
        // Without a login result there is no session id to send, so the request is dropped
        // silently.
        if (settings == null
            || settings.loginResult == null) {
          return;
        }
        CallServiceParameter parameter = new CallServiceParameter();
        parameter.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
        parameter.Invoke = "/zone_rule/ifallow";
        parameter.ServiceName = "draronex.net.zonerule";
        parameter.CheckSession = false;
        parameter.Content = requestParams.toFormString();
        parameter.SessionID = settings.loginResult.SessionID;
        parameter.CultureInfo = settings.profile.getLocaleSettings().getCulture();

        NetPadCloudAuthService cloudAuthService = new NetPadCloudAuthService(
            settings.profile.getServerSettings().getCloudPadServiceUri());

        OperatingResult<AreaAllowInfoServiceResult> result = cloudAuthService
            .getAreaAllowInfo(parameter);

        // A null result, a nonzero error code or an empty payload leaves the stored record
        // untouched.
        if (result == null || result.ErrorCode != 0 || result.Result == null) {
          return;
        }

        if (result.Result.data == null) {
          return;
        }

        // Starts from the stored record so usableTimes and other saved fields survive; only state
        // and serverNow come from the server.
        AreaAllowInfoServiceResult.AllowInfo allowInfo = loadAllowInfo();
        allowInfo.state = result.Result.data.state;
        allowInfo.serverNow = result.Result.data.serverNow;
        settings.profile.saveAreaAllowInfo(allowInfo.toString());
        return;
      }
    }
  }

  public final AreaAllowInfoServiceResult.AllowInfo loadAllowInfo() {
    Objects.requireNonNull(settings.profile);
    String jsonString = null;
    // Holds the ProfileStore class monitor so this read does not interleave with other code
    // synchronizing on it.
    synchronized (ProfileStore.class) {
      try {
        File file = new File(ProfilePaths.getProfileFile(ProfileStore.context, "areaallowinfo.json"));
        String fileContent = FileUtils.readFileToString(file, "UTF-8");
        // Empty file content or an empty decryption leaves jsonString null, which selects the
        // default record below.
        if (!TextUtils.isEmpty(fileContent)) {
          fileContent = CryptoUtils.decrypt(fileContent);
          if (!TextUtils.isEmpty(fileContent)) {
            jsonString = fileContent;
          }
        }
      } catch (Exception e) {
        // An unreadable file falls back to the defaults below
      }
    }

    AreaAllowInfoServiceResult.AllowInfo allowInfo;
    // A missing, unreadable or unparseable file gives a new record with usableTimes 20.
    if (TextUtils.isEmpty(jsonString)) {
      allowInfo = new AreaAllowInfoServiceResult.AllowInfo();
      allowInfo.usableTimes = 20;
    } else {
      allowInfo = AreaAllowInfoServiceResult.AllowInfo.fromJson(jsonString);
      if (allowInfo != null) {
        allowInfo.usableTimes = allowInfo.usableTimes;
      } else {
        allowInfo = new AreaAllowInfoServiceResult.AllowInfo();
        allowInfo.usableTimes = 20;
      }
    }

    Context context = AppContextHolder.getContext();
    String serialNoRef = null;

    // For this one package the serial comes from SystemProperties.get("ro.serialno", fallback) by
    // reflection, with the DeviceIdentity serial as both default and fallback on any reflection
    // failure.
    if ("com.peldatix.ECUFLASH".equals(AppHelper.getPackageName(context))) {
      try {
        ClassLoader classLoader = context.getClassLoader();
        Class<?> propertiesClass = classLoader.loadClass("android.os.SystemProperties");
        Method method = propertiesClass.getMethod("get", String.class, String.class);
        serialNoRef = (String) method.invoke(propertiesClass, new String("ro.serialno"),
            new String(DeviceIdentity.getSerialNumber(context)));
      } catch (Exception ex) {
        serialNoRef = DeviceIdentity.getSerialNumber(context);
      }
    } else {
      serialNoRef = DeviceCompat.getSerialNo(context);
    }
    // sno is always replaced with the current device serial, whatever the file held.
    allowInfo.sno = serialNoRef;
    allowInfo.state = allowInfo.state;
    return allowInfo;
  }

}
