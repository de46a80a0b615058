/*
 * Asks the cloud whether a newer UI package exists, on its own handler thread, and passes the
 * answer to listeners. checkNewVersion may be called directly or from login results. It calls
 * startAndReport when the runner is not started, sets busy and posts MSG_CHECKUI. The handler
 * builds the check request from the profile and the device, calls the UI service, notifies every
 * listener, then stops the runner and clears busy. count is reset to zero on each start, and a
 * login result triggers a check only once count exceeds one.
 */
package app.cloud.sync;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.draronex.dcloud.UICloudService;
import com.draronex.dcloud.models.CheckUIParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DeviceUtils;
import com.draronex.diagnostic.common.ToggleRunner;
import com.draronex.settings.LoginState;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UI更新检测工具
 */
public final class UiUpdater extends ToggleRunner implements SessionManager.LoginCallback {
    public interface UiVersionCallback {
        void onVersionChecked(StateResult<UIVersionModel> result);
    }

    public LoginState settings;
    /**
     * True from the posting of MSG_CHECKUI until the handler has notified the listeners.
     * checkNewVersion returns early while it is set.
     */
    public AtomicBoolean busy;
    public HandlerThread updateThread;
    public UiUpdateHandler handler;
    public ArrayList<UiVersionCallback> listeners;
    public Context context;

    public UiUpdater(LoginState settings, Context nCtx) {
        super(0);
        this.settings = settings;
        busy = new AtomicBoolean(false);
        listeners = new ArrayList<UiVersionCallback>();
        context = nCtx;
    }

    @Override
    public final void onStartChecked() {
        updateThread = new HandlerThread("UIUpdater$1");
        updateThread.start();
        handler = new UiUpdateHandler(updateThread.getLooper(), this);
        // reset count when start
        count = 0;
    }

    @Override
    public final void onStopChecked() {
        // Clearing busy here lets checkNewVersion post again after a stop that discarded a pending
        // check.
        updateThread.quit();
        busy.set(false);
    }

    /**
     * Login results counted since the last onStartChecked.
     */
    public int count;

    @Override
    public final void onLoginResult(OperatingResult<LoginServiceResult> result) {
        // On an activated device, a result whose authorization has expired is ignored entirely and
        // is not counted.
        if(DeviceUtils.isActivated(context)){
            if(result.Result != null){
                if(result.Result.isAuthorizationExpires()){
                    return;
                }
            }
        }

        // Results without a login are counted too, but only a result with a login and a count
        // above one starts a check. For example, just after a start the first login gives count 1
        // and no check, and the second gives 2 and checks.
        count++;
        if (result.Result != null
                && count > 1)
            checkNewVersion();
    }

    /**
     * Asks the cloud for the newest UI; the listeners download and install what it offers.
     */
    public final void downloadAndInstall() {
        checkNewVersion();
    }

    /**
     * Being synchronized makes the busy test, the start and the post a single step, so concurrent
     * callers post at most one check. handler is created only in onStartChecked, so the runner
     * must be started before the post.
     */
    public final synchronized void checkNewVersion() {
        if (busy.get()) {
            Log.d("PluginCore",
                    ">>>>>>>>>>>>>>>>>>>>>checkNewVersion.busy");
            return;
        }
        if (!isStarted()) {
            startAndReport();
        }

        Log.d("PluginCore",
                ">>>>>>>>>>>>>>>>>>>>>checkNewVersion.start");

        busy.set(true);
        handler.sendMessage(Message.obtain(handler, UiUpdateHandler.MSG_CHECKUI));
    }

    public final class UiUpdateHandler extends Handler {
        // Message definitions
        static final int MSG_CHECKUI = 0;

        public UiUpdater updater;

        public UiUpdateHandler(Looper looper, UiUpdater updater) {
            super(looper);

            this.updater = updater;
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECKUI: {
                    StateResult<UIVersionModel> result;

                    try {
                        CheckUIParameter parameter = new CheckUIParameter();
                        parameter.sno = updater.settings.profile.getUserProfile2()
                                .getSerialNo();
                        // Device mode 3 sends the package suffix as the model. Otherwise the
                        // flashing package named in the switch sends ECUFLASH, and any other
                        // package sends the profile's model.
                        if (DeviceUtils.getDeviceMode(updater.context) == 3) {
                            parameter.model = DeviceUtils.getPackageSuffix(updater.context);
                        } else {
                            String pkgName = AppHelper.getPackageName(updater.context);
                            // A null package name becomes empty, because switching on a null
                            // String would throw.
                            if (pkgName == null)
                                pkgName = "";
                            switch (pkgName) {
                                case "com.peldatix.ECUFLASH"://刷写
                                    parameter.model = "ECUFLASH";
                                    break;
                                default:
                                    parameter.model = updater.settings.profile.getUserProfile2()
                                            .getModel();
                                    break;
                            }
                        }
                        parameter.hwid = "";
                        parameter.osv = DeviceUtils.getProductVersion();
                        parameter.characters = DeviceUtils.getCharacters(updater.context);

                        UICloudService uiService = new UICloudService(updater.settings.profile
                                .getModelProfile().getCloudCheckUIUri());
                        uiService.connected = updater.settings.connected;
                        result = uiService.checkUI(parameter);

                    } catch (Exception e) {
                        // Any exception while the request is built or sent becomes a result with
                        // code 1, so the listeners are still called.
                        Log.e("UIPackageUpdater",
                                "Error Occurred While Processing Request!!!!!!!!!!!!!!!!!!!!\n"
                                        + e.getMessage());
                        // 错误处理
                        result = new StateResult<UIVersionModel>();
                        result.code = 1;
                    }

                    // notify listeners
                    ArrayList<UiVersionCallback> snapshot;
                    synchronized (updater.listeners) {
                        snapshot = new ArrayList<UiVersionCallback>(updater.listeners);
                    }
                    for (UiVersionCallback listener : snapshot) {
                        // A listener failure is logged and skipped, so the remaining listeners and
                        // the stop below still run.
                        try {
                            listener.onVersionChecked(result);
                        } catch (Exception e) {
                            // ignore any exception
                            Log.d("PluginCore",
                                    ">>>>>>>>>>>>>>>" + e.getMessage());

                        }
                    }

                    // Cleared after listeners have run and the runner has stopped, so a check made
                    // meanwhile is not posted to the quitting thread; checkNewVersion starts it
                    // again if needed.
                    updater.stop();
                    updater.busy.set(false);
                    break;
                }

                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }

    public final void addListener(UiVersionCallback listener) {
        synchronized (listeners) {
            if (listener != null
                    && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public final void removeListener(UiVersionCallback listener) {
        synchronized (listeners) {
            if (listener != null
                    && listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }
}
