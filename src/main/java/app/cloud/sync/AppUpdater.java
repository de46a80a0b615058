/*
 * Checks the cloud for a newer app version on a dedicated HandlerThread and hands the outcome to
 * registered VersionCheckListener callbacks. A login callback supplies the session whose SessionID
 * signs each request. requestVersionCheck starts the runner, whose onStartChecked builds the
 * thread and VersionCheckHandler, and then posts message 0. The handler runs the version check,
 * then goes on to the manual URL fetch, the decoupling-list download and a firmware-info upload,
 * and finally stops the runner, which quits the thread. The checking flag allows one cycle at a
 * time, and requests that arrive meanwhile get an immediate null result.
 */
package app.cloud.sync;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.NetPadCloudUpgradeService;
import com.draronex.dcloud.models.CheckAppVersionServiceParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.DiagnosticDecouplingParameter;
import com.draronex.dcloud.models.GetLatestProductPdfParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudWebServiceResult;
import com.draronex.dcloud.models.ProductManualResult;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DeviceUtils;
import com.draronex.diagnostic.common.SwitchablePreferenceStore;
import com.draronex.diagnostic.common.SystemPropertyReader;
import com.draronex.diagnostic.common.ToggleRunner;
import com.draronex.settings.LoginState;
import com.draronex.settings.NetworkStateMonitor;
import com.draronex.settings.ProductDecouplingProfileStorage;

import app.archive.FileUtils;
import appcontext.AppContextHolder;
import diagnosis.paths.ProfilePaths;
import pinyin.CryptoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppUpdater extends ToggleRunner implements SessionManager.LoginCallback
{
    /**
     * Listener for version check results.
     */
    public interface VersionCheckListener
    {
        /**
         * manual is false for every request made through requestVersionCheck. result is null when
         * a check is refused or when the reply names another package.
         */
        void onVersionChecked(
                OperatingResult<CheckAppVersionServiceResult> result,
                boolean manual);
    }

    public LoginState loginState;
    public LoginServiceResult session;
    public NetworkStateMonitor env;
    public HandlerThread updateThread;
    /**
     * Created in onStartChecked and replaced on every restart, so it is null until the runner has
     * started once.
     */
    public VersionCheckHandler handler;
    /**
     * True from the moment a request is accepted until the handler finishes its whole cycle or the
     * runner stops, so a second cycle cannot be posted while one is running.
     */
    public AtomicBoolean checking;
    /**
     * Guarded by its own monitor in notifyListeners. Callbacks run on the handler thread, or on
     * the caller's thread when a request is refused.
     */
    public ArrayList<VersionCheckListener> listeners;

    public AppUpdater(NetworkStateMonitor env)
    {
        super(0);
        this.env = env;
        // The login state is taken once from the monitor. requestVersionCheck later reads the
        // session from it when no login callback has supplied one.
        this.loginState = env.state;
        this.session = null;
        this.checking = new AtomicBoolean(false);
        this.listeners = new ArrayList<>();
    }

    @Override
    public void onLoginResult(OperatingResult<LoginServiceResult> response)
    {
        // The incoming session is skipped only when the device is activated and the server marks
        // its authorization as expired, and then the previous session stays. A null Result does
        // not count as expired, so it sets session to null.
        boolean expired = DeviceUtils.isActivated(env.context)
                && (response.Result != null && response.Result.isAuthorizationExpires());

        if (!expired) {
            session = response.Result;
        }
    }

    /**
     * Triggers an asynchronous check for new app versions.
     */
    public synchronized void requestVersionCheck() {
        // Ensure we have a session token
        if (this.session == null) {
            // Falls back to the login result LoginState already holds, so a check can run even if
            // onLoginResult was never called.
            this.session = this.loginState.loginResult;
        }
        // Refused requests still reach listeners, with a null result, so callers hear back from
        // them as well.
        if (checking.get() || session == null) {
            notifyListeners(null, false);
            return;
        }

        // Enable component if dormant
        if (!isStarted()) {
            // onStartChecked creates handler, so the runner must be started before the message
            // below is built for that handler.
            startAndReport();
        }
        // Set before posting, under the method lock, so a second caller sees the cycle as running.
        checking.set(true);
        Message msg = Message.obtain(handler, 0);
        // msg.obj carries the manual flag, which the handler unboxes. This path always reports an
        // automatic check.
        msg.obj = Boolean.FALSE;
        handler.sendMessage(msg);
    }

    /** The service the cloud calls of the other parts go through (newAuthService). */
    public NetPadCloudAuthService releaseDownloadClient()
    {
        return newAuthService();
    }

    public String getDocumentUrl()
    {
        // fetchManualPdfUrl reads session.SessionID without a null check of its own, so this guard
        // is what lets callers use it before login.
        if (session == null) {
            return null;
        }
        return fetchManualPdfUrl();
    }

    public void checkVersion()
    {
        requestVersionCheck();
    }

    /** Starts the runner, whose start makes the version-check thread. */
    public void startUpdateThread()
    {
        startAndReport();
    }

    public NetPadCloudAuthService newAuthService()
    {
        // A new service object is built on each call from the current server configuration, so a
        // changed URI takes effect on the next request.
        String uri = loginState.profile.getServerConfig().getCloudPadServiceUri();
        return new NetPadCloudAuthService(uri);
    }

    /**
     * Fetches the PDF help manual URL for the current language
     * and caches it locally if available.
     *
     * Returns null if unsupported or on failure.
     */
    public String fetchManualPdfUrl()
    {
        // A missing flag counts as unsupported, the same as an explicit false.
        if (loginState.profile.getServerConfig().getSupportPDFFile() == null ||
                !loginState.profile.getServerConfig().getSupportPDFFile()) {
            return null;
        }
        Context context = env.context;
        String language = loginState.profile.getLanguageConfig().getCulture();

        // Build manual request parameter
        GetLatestProductPdfParameter param = new GetLatestProductPdfParameter();
        String sn = DeviceUtils.getSerialNo(context);
        param.ProductSN  = sn;
        // Example: device type "Pad Pro" gives "PADPRO_UM". Serials starting with "XQD01" replace
        // the code with "XQD01_UM".
        param.Code  = DeviceUtils.getDeviceType(context).toUpperCase()
                .replaceAll(" ", "") + "_UM";

        if (DeviceUtils.getSerialNo(context).startsWith("XQD01")) {
            param.Code  = "XQD01_UM";
        }

        param.Timestamp = System.currentTimeMillis();
        param.LanguageCode  = language;
        // Needs a non-null session. The handler calls this method directly, after
        // requestVersionCheck has refused to post without a session.
        param.Ticket  = session.SessionID;

        // Call upgrade service
        NetPadCloudUpgradeService service =
                new NetPadCloudUpgradeService(loginState.profile.getServerConfig()
                        .getCloudUpgradeServiceUri());
        OperatingResult<ProductManualResult> result = service.getHelpManual(param);

        // Failures return null and leave any URLs cached earlier in place.
        if (result == null || result.Result == null) {
            return null;
        }
        // Cache manual URL in preferences
        SwitchablePreferenceStore.getInstance().preferenceName = "DRARONEX";
        // The store is a shared singleton whose file is chosen by preferenceName, so the name is
        // set just before use. The handler switches it to "Version" for its own keys.
        SwitchablePreferenceStore prefs = SwitchablePreferenceStore.instance;
        // The URL is stored twice. The first key carries the language, e.g. culture "en-us" gives
        // "LXH_VIR_PDF_FILE_EN-US", and the plain key holds the latest fetch for any language.
        // Locale.ENGLISH keeps the key independent of the device locale.
        prefs.setLong("LXH_VIR_PDF_FILE_" +
                        param.LanguageCode.toUpperCase(Locale.ENGLISH),
                result.Result.downloadUrl);
        prefs.setLong("LXH_VIR_PDF_FILE", result.Result.downloadUrl);

        return result.Result.downloadUrl;
    }

    @Override
    public void onStartChecked()
    {
        // Each start creates a fresh thread, because a HandlerThread cannot be started again after
        // it quits.
        this.updateThread = new HandlerThread("AppUpdater$1");
        this.updateThread.start();
        this.handler = new VersionCheckHandler(updateThread.getLooper(), this);
    }

    @Override
    public void onStopChecked()
    {
        // Quitting drops any messages still queued. Clearing checking lets the next request start
        // a new cycle.
        updateThread.quit();
        checking.set(false);
    }

    /**
     * Notifies all registered listeners of the version check result.
     */
    public void notifyListeners(OperatingResult<CheckAppVersionServiceResult> result,
                                 boolean manual) {
        ArrayList<VersionCheckListener> snapshot;
        synchronized (listeners) {
            // Copying under the lock lets listeners be added or removed, even from inside a
            // callback, without disturbing the iteration.
            snapshot = new ArrayList<VersionCheckListener>(listeners);
        }
        for (VersionCheckListener listener : snapshot) {
            // Each listener's exception is swallowed, so one failing listener does not stop the
            // rest or end the handler thread.
            try {
                listener.onVersionChecked(result, manual);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Background handler for version checks and optional report uploads.
     */
    public final class VersionCheckHandler extends Handler
    {
        public AppUpdater appUpdater;

        public VersionCheckHandler(Looper looper, AppUpdater appUpdater)
        {
            super(looper);
            this.appUpdater = appUpdater;
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
            case 0:
                // Unboxing would throw on a null obj. Every message 0 that requestVersionCheck
                // posts sets it.
                boolean manual = (Boolean) msg.obj;
                // Read from the outer instance when the message runs, so it reflects any login
                // that arrived after posting. requestVersionCheck only posts while it is non-null.
                PadCloudWebServiceResult session = appUpdater.session;
                LoginState config = appUpdater.loginState;

                // 1.1 Checks whether a new version exists
                OperatingResult<CheckAppVersionServiceResult> result;
                CheckAppVersionServiceParameter param = new CheckAppVersionServiceParameter();
                param.CultureInfo    = config.profile.getLanguageConfig().getCulture();
                param.SessionID      = session.SessionID;
                param.Characters     = DeviceUtils.getCharacters(AppContextHolder.getContext());
                param.ClientID       = DeviceUtils.getDeviceId(AppContextHolder.getContext());
                param.CurrentVersion = AppHelper.getVersionCode(AppContextHolder.getContext());
                // A version code of 0 gets one more lookup with the same call, and the value is
                // then sent as it is.
                if (param.CurrentVersion == 0) {
                    param.CurrentVersion = AppHelper.getVersionCode(AppContextHolder.getContext());
                }
                param.OSVersion = DeviceUtils.getProductVersion();
                // Falls back to the Android release string when the device reports no product
                // version.
                if (TextUtils.isEmpty(param.OSVersion)) {
                    param.OSVersion = Build.VERSION.RELEASE;
                }
                param.ProductID = param.PID = DeviceUtils.getPackageSuffix(AppContextHolder.getContext());
                result = appUpdater.newAuthService().checkVersion(param);
                // A reply naming a package other than this app is discarded, so listeners get
                // null. An empty PackageName is accepted.
                if (result != null &&
                        result.Result != null &&
                        !(TextUtils.isEmpty(result.Result.PackageName)) &&
                        !(result.Result.PackageName
                                .equals(AppContextHolder.getContext().getPackageName())
                        )) {
                        result = null;
                }
                // Listeners hear the version result before the later steps run, and control then
                // falls through into case 1, which fetches the manual URL, refreshes the
                // decoupling list and uploads firmware info.
                appUpdater.notifyListeners(result, manual);

                // fall through
            case 1:
                // 1.2 Checks whether a new manual exists
                appUpdater.fetchManualPdfUrl();

                // 1.3 Decoupling list request
                /**
                 * 获取解耦列表
                 */
                if (appUpdater.loginState.networkAvailable) {
                    // The decoupling list and the firmware upload are each skipped while the login
                    // state reports no network.
                    DiagnosticDecouplingParameter parameter = new DiagnosticDecouplingParameter();
                    parameter.sno = DeviceUtils.getSerialNo(AppContextHolder.getContext());
                    int deviceMode = DeviceUtils.getDeviceMode(AppContextHolder.getContext());
                    // Device mode 3 identifies the product by its package suffix, and other modes
                    // use the device type.
                    if (deviceMode == 3) {
                        parameter.productModelCode = DeviceUtils.getPackageSuffix(AppContextHolder.getContext());
                    }
                    else {
                        parameter.productModelCode = DeviceUtils.getDeviceType(AppContextHolder.getContext());
                    }
                    NetPadCloudUpgradeService upgradeService = new NetPadCloudUpgradeService(appUpdater.loginState.profile.getServerConfig().getCloudUpgradeServiceUri());
                    OperatingResult operatingResult = upgradeService.getProductFunction(parameter);
                    // Only a reply with ErrorCode 0 is stored. Any failure keeps the existing file
                    // and in-memory list.
                    if (operatingResult != null && operatingResult.ErrorCode == 0) {
                        List decouplingList = (List) operatingResult.Result;
                        // Locking the storage class serializes the file write and the in-memory
                        // swap with other code that locks the same class.
                        synchronized (ProductDecouplingProfileStorage.class) {
                            if (decouplingList != null) {
                                try {
                                    String path = ProfilePaths.getProfileFile(AppContextHolder.getContext(), "decoupling.json");
                                    String content = CryptoUtils.encrypt(JSON.toJSONString(decouplingList));
                                    // The in-memory list is replaced only after the encrypted file
                                    // has been written, so memory moves on only when the file has.
                                    if (!TextUtils.isEmpty(content)
                                            && FileUtils.writeString(path, content, false, "UTF-8")) {
                                        ProductDecouplingProfileStorage.decouplingResults = decouplingList;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                /**
                 * 联网情况下上传固件信息
                 */
                if (appUpdater.loginState.networkAvailable) {
                    Map<String, Object> deviceInfos = DeviceUtils.getFirmwareInfo();
                    if (deviceInfos != null) {
                        String sno = DeviceUtils.getSerialNo(AppContextHolder.getContext());
                        deviceInfos.put("sno", sno);
                        deviceInfos.put("appVersion", appUpdater.loginState.connectionType);
                        deviceInfos.put("uiVersion", appUpdater.loginState.getProfileVersionName());
                        deviceInfos.put("osVersion", DeviceUtils.getProductVersion());

                        // Example: product "abc" and display id "x1" give "abc_x1". An empty
                        // product gives just the display id.
                        String osCode = "";
                        String product = SystemPropertyReader.getSystemProperty("ro.build.product");
                        if (TextUtils.isEmpty(product)) {
                            osCode = SystemPropertyReader.getSystemProperty("ro.build.display.id");
                        }
                        else {
                            osCode = product + "_" + SystemPropertyReader.getSystemProperty("ro.build.display.id");
                        }
                        deviceInfos.put("osCode", osCode);
                        deviceInfos.put("productType", DeviceUtils.getDeviceType(AppContextHolder.getContext()));

                        String extendInfo = JSON.toJSONString(deviceInfos);
                        // The MD5 of the JSON marks a change: the upload happens only when it
                        // differs from the value stored under "lastReport".
                        String md5 = FileUtils.getStringMd5(extendInfo);

                        // Switches the shared singleton away from the "DRARONEX" name used by
                        // fetchManualPdfUrl.
                        SwitchablePreferenceStore.getInstance().preferenceName = "Version";
                        if (!md5.equals(SwitchablePreferenceStore.instance.getLong("lastReport"))) {
                            OperatingResult<Object> operatingResult =
                                    appUpdater.newAuthService().saveDeviceExtend(extendInfo);
                            // The marker is saved only after a successful upload, so a failed
                            // upload is retried on the next cycle with the same data. The store
                            // name is set again before the write.
                            if (operatingResult != null && operatingResult.ErrorCode == 0) {
                                SwitchablePreferenceStore.getInstance().preferenceName = "Version";
                                SwitchablePreferenceStore.instance.setLong("lastReport", md5);
                            }
                        }
                    }
                }

                // Cleared after stop, so a request made meanwhile is rejected rather than posted to
                // the quitting thread, and the next request begins a fresh cycle on a new thread.
                appUpdater.stop();
                appUpdater.checking.set(false);
                break;

            default:
                // Other message codes go to the base Handler and leave checking set and the runner
                // running.
                super.handleMessage(msg);
                break;
            }
        }
    }
}
