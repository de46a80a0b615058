/*
 * Logs the device in to the cloud on its own handler thread and passes every login result to the
 * registered callbacks. Starting creates the thread, registers with the network monitor, and logs
 * in when online. After that, network availability and the public refresh methods request logins.
 * MSG_LOGIN builds the parameters and calls the service. On success it updates the stored serial
 * number, upgrade address and user names, and it marks the cloud connected only on success before
 * notifying listeners. MSG_REFRESH repeats every 30 minutes and logs in again once the last login
 * is more than an hour old.
 */
package app.cloud.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import appcontext.AppContextHolder;
import app.network.NetworkListener;
import app.diag.LocalPackageCache;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.LoginServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DeviceUtils;
import com.draronex.diagnostic.common.ToggleRunner;
import com.draronex.settings.ClientConfigStorage;
import com.draronex.settings.LoginState;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.NetworkStateMonitor;
import com.draronex.settings.ProfileManager;
import com.draronex.settings.UserProfile;
import diagnosis.paths.DiagnosisPaths;
import update.NullChecks;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 会话管理器
 */
public final class SessionManager extends ToggleRunner implements NetworkListener {
    public interface LoginCallback {
        void onLoginResult(OperatingResult<LoginServiceResult> result);
    }

    /**
     * Supplies the login state, profile and context. The handler writes the login state's
     * connected flag and login result.
     */
    public NetworkStateMonitor settings;
    /**
     * Starts true. After each successful login it is set from the activation state and the
     * result's authorization expiry.
     */
    public boolean authExpired = true;
    /**
     * Zero means no successful login yet. It is set only after a login with ErrorCode zero and a
     * result, and clearSession resets it.
     */
    public long lastLoginTime;
    /**
     * Set when MSG_LOGIN is posted and cleared once the listeners have been told. requestLogin and
     * loginIfExpired post nothing while it is set.
     */
    public AtomicBoolean busy;
    /**
     * The latest result of any outcome, failures included.
     */
    public OperatingResult<LoginServiceResult> loginResult;
    public HandlerThread sessionThread;
    public SessionHandler handler;
    public ArrayList<LoginCallback> listeners;

    public SessionManager(NetworkStateMonitor settings) {
        super(0);
        this.settings = settings;
        busy = new AtomicBoolean(false);
        listeners = new ArrayList<LoginCallback>();
    }

    @Override
    public final void onStartChecked() {
        sessionThread = new HandlerThread("SessionManager$1");
        sessionThread.start();
        handler = new SessionHandler(sessionThread.getLooper(), this);

        // Registering here means network changes reach this manager from now on, and onStopChecked
        // undoes the registration.
        settings.addListener(this);
        if (settings.loginState.online) {
            loginIfExpired();
        }
    }

    @Override
    public final void onStopChecked() {
        synchronized (settings.listeners) {
            if (settings.listeners.contains(this)) {
                settings.listeners.remove(this);
            }
        }
        sessionThread.quit();
        // Cleared so that a login discarded by quitting the thread does not block requests after a
        // restart.
        busy.set(false);
    }

    @Override
    public final void onNetworkAvailable() {
        // A returning network triggers a login only if the session is missing or more than ten
        // minutes old.
        loginIfExpired();
    }

    @Override
    public final void onNetworkUnavailable() {
    }

    public final class SessionHandler extends Handler {
        // Message definitions
        static final int MSG_LOGIN = 0;

        public SessionManager session;

        public SessionHandler(Looper looper, SessionManager bridge) {
            super(looper);
            this.session = bridge;
        }

        @Override
        public final void handleMessage(Message message) {

            switch (message.what) {
                case MSG_LOGIN: {
                    OperatingResult<LoginServiceResult> result = new OperatingResult<LoginServiceResult>();

                    LoginState ls = session.settings.loginState;
                    ProfileManager pm = ls.profile;
                    NetPadCloudAuthService service;
                    String uri = ls.profile.getModelProfile().getCloudPadServiceUri();
                    service = new NetPadCloudAuthService(uri);
                    service.connected = ls.connected;

                    LoginServiceParameter parameter = new LoginServiceParameter();
                    parameter.ClientID = pm.getUserProfile2().getDeviceID();
                    // Falls back to the device's own ID when the profile has none.
                    if (TextUtils.isEmpty(parameter.ClientID)) {
                        parameter.ClientID = DeviceUtils.getDeviceId(AppContextHolder.getContext());
                    }
                    parameter.NetworkTag = "EN";
                    // The offset from UTC in milliseconds at the current moment, daylight saving
                    // included.
                    parameter.TimeOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                    parameter.CultureInfo = pm.getUserProfile2().getCulture();

                    // Being offline or having no device ID ends with code 11 or 13 and makes no
                    // call. A null answer from the service is also turned into code 11.
                    if (!ls.online) {
                        // no network available
                        result.ErrorCode = 11;
                        Log.e("SessionManager", "-----No network, login failed");
                    } else if (TextUtils.isEmpty(parameter.ClientID)) {
                        // no device id
                        result.ErrorCode = 13;
                    } else {
                        service.connected = ls.connected;
                        result = service.login(parameter);
                        if (result == null) {
                            result = new OperatingResult<LoginServiceResult>(11);
                        }
                    }

                    if (result.ErrorCode == 0) {
                        // Expired if the device is not activated, the answer has no result, or the
                        // result says its authorization has expired.
                        session.authExpired = !DeviceUtils.isActivated(session.settings.context) || result.Result == null || result.Result.isAuthorizationExpires();
                        if (result.Result != null) {

                        String hadInited = DeviceUtils.getSerialNo(AppContextHolder.getContext());
                        AppHelper.getPackageName(AppContextHolder.getContext());

                        // The login's serial number is saved to the device only when none is
                        // stored yet and the device mode is 3.
                        if (TextUtils.isEmpty(hadInited) && NullChecks.isSame(DeviceUtils.getDeviceMode(AppContextHolder.getContext()), 3)) {
                            DeviceUtils.saveSerialNo(AppContextHolder.getContext(), result.Result.SerialNo);
                        }

                        String upgradeAddress = ls.profile.getModelProfile().getCloudUpgradeServiceUri();
                        // The upgrade address changes only when the login names a non-empty server
                        // and the current address does not already start with it. A server value S
                        // without a trailing slash gives S/UpgradeService.asmx/, and S/ gives the
                        // same string, so the slash is never doubled.
                        if (!TextUtils.isEmpty(result.Result.UpgradeServer) && !upgradeAddress.startsWith(result.Result.UpgradeServer)) {
                            if (!ModelProfile.isDiagnosisEcuFlash()) {
                                String newUpgradeAddress;
                                if (!result.Result.UpgradeServer.endsWith("/")) {
                                    newUpgradeAddress = result.Result.UpgradeServer + "/" + "UpgradeService.asmx/";
                                } else {
                                    newUpgradeAddress = result.Result.UpgradeServer + "UpgradeService.asmx/";
                                }
                                session.settings.loginState.profile.getModelProfile().setCloudUpgradeServiceUri(newUpgradeAddress);
                                session.settings.loginState.profile.saveProfile();
                            }
                        }

                        String dir = DiagnosisPaths.getOperatingRecordDir(AppContextHolder.getContext());
                        DiagnosisPaths.writeTextFileAsync(result.Result.Timestamp + "", dir + "/Timestamp.json");
                        // Only this line sets the login time, so after a failed login both
                        // loginIfExpired's ten-minute check and MSG_REFRESH's one-hour check still
                        // measure from the last success.
                        session.lastLoginTime = System.currentTimeMillis();

                        // The profile's serial number is filled from the login only while it is
                        // empty, so an existing one is kept.
                        if(TextUtils.isEmpty(session.settings.loginState.profile.getUserProfile2().getSerialNo())){
                            session.settings.loginState.profile.getUserProfile2().setSerialNo(result.Result.SerialNo);
                            session.settings.loginState.profile.saveProfile();
                        }
                        }
                    }

                    // notify listeners from a copy; the cloud counts as connected while signed in
                    session.settings.loginState.connected = result.ErrorCode == 0 && result.Result != null;
                    session.settings.loginState.loginResult = result.Result;
                    session.loginResult = result;
                    ArrayList<LoginCallback> snapshot;
                    synchronized (session.listeners) {
                        snapshot = new ArrayList<LoginCallback>(session.listeners);
                    }
                    // Every listener gets every result, failures included, so each callback must
                    // handle a non-zero ErrorCode or a null Result.
                    for (LoginCallback listener : snapshot) {
                        try {
                            listener.onLoginResult(result);
                        } catch (Exception e) {
                            // ignore any exception
                        }
                    }
                    // Cleared only after the listeners have run. A requestLogin made from inside a
                    // callback therefore only schedules a refresh and posts no login.
                    session.busy.set(false);

                    // The user names are saved after busy is cleared. A failure while saving them
                    // is printed and does not stop the config sync below.
                    if (result.ErrorCode == 0 && result.Result != null) {
                        try {
                            UserProfile userProfile = session.settings.loginState.profile.getUserProfile2();
                            userProfile.setNickName(result.Result.NickName);
                            userProfile.setAccountName(result.Result.AccountName);
                            session.settings.loginState.profile.saveProfile();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    ClientConfigStorage.syncClientConfig(session.settings.loginState, LocalPackageCache.RELOAD_ON_CONFIG_CHANGE);

                    break;
                }

                case MSG_REFRESH: {
                    // check if login expired
                    boolean expired = System.currentTimeMillis() - session.lastLoginTime > 60 * 60 * 1000;

                    // If the login is not expired, the check repeats 30 minutes later. If it is
                    // expired, loginIfExpired runs, and it reschedules the refresh itself.
                    if (expired) {
                        session.loginIfExpired();
                    } else {
                        session.scheduleRefresh();
                    }
                    break;
                }

                default:
                    super.handleMessage(message);
                    break;
            }
        }

        // Message definitions
        static final int MSG_REFRESH = 1;
    }

    /**
     * Forces a login whatever the session's age, unless the runner is not started or a login is
     * already pending. A device that is not activated only gets the periodic refresh. Pending
     * login and refresh messages are removed first, so the queue holds a single login, and a
     * refresh is scheduled in every case.
     */
    public final void requestLogin() {
        if (isStarted() && !busy.get()) {
            // if privilege not activated, do not login
            if (!DeviceUtils.isActivated(settings.context)) {
                scheduleRefresh();
                return;
            }


            busy.set(true);
            handler.removeMessages(SessionHandler.MSG_LOGIN);
            handler.removeMessages(SessionHandler.MSG_REFRESH);

            handler.sendMessage(Message.obtain(handler, SessionHandler.MSG_LOGIN));
        }

        scheduleRefresh();
    }

    /**
     * Logs in only when there is no stored result, no login time, or the last successful login is
     * more than ten minutes old. For example, a login 11 minutes ago gives 660,000 ms > 600,000,
     * so a login is posted. Before posting, a missing device ID and serial number in the profile
     * are filled from the device and saved.
     */
    public final void loginIfExpired() {
        if (isStarted() && !busy.get()) {
            boolean unavailable = loginResult == null;
            unavailable = unavailable || lastLoginTime == 0; // invalid last time
            unavailable = unavailable || System.currentTimeMillis() - lastLoginTime > 10 * 60 * 1000; // expired
            if (unavailable) {
                String deviceID = settings.loginState.profile.getUserProfile2().getDeviceID();
                if (TextUtils.isEmpty(deviceID)) {
                    String serialNo = DeviceUtils.getSerialNo(settings.context);
                    deviceID = DeviceUtils.getDeviceId(settings.context);
                    settings.loginState.profile.getUserProfile2().setSerialNo(serialNo);
                    settings.loginState.profile.getUserProfile2().setDeviceID(deviceID);
                    settings.loginState.profile.saveProfile();
                }

                busy.set(true);
                handler.removeMessages(SessionHandler.MSG_LOGIN);
                handler.removeMessages(SessionHandler.MSG_REFRESH);
                handler.sendMessage(Message.obtain(handler, SessionHandler.MSG_LOGIN));
            }
        }

        scheduleRefresh();
    }

    /**
     * Replaces any pending refresh with one due 30 minutes from now (1000 * 60 * 30 = 1,800,000
     * ms). Before the first start handler is still null, so this does nothing.
     */
    public final void scheduleRefresh() {
        if (handler != null) {
            handler.removeMessages(SessionHandler.MSG_REFRESH);
            Message refresh = Message.obtain(handler, SessionHandler.MSG_REFRESH);
            handler.sendMessageDelayed(refresh, 1000 * 60 * 30);
        }
    }

    /**
     * A session counts as valid only with ErrorCode zero, a result, and a non-empty session ID.
     */
    public final boolean hasValidSession() {
        return loginResult != null
                && loginResult.ErrorCode == 0
                && loginResult.Result != null
                && !TextUtils.isEmpty(loginResult.Result.SessionID);
    }

    public final String getSessionId() {
        return hasValidSession() ? loginResult.Result.SessionID : "";
    }

    /**
     * The session ID that the cloud calls carry as their ticket ("" without a valid session).
     */
    public final String getTicket() {
        return getSessionId();
    }

    /**
     * Drops the current session, so the next login check logs in anew.
     */
    public final void clearSession() {
        // With both cleared, loginIfExpired treats the session as unavailable.
        loginResult = null;
        lastLoginTime = 0;
    }

    /** A new login after the account, activation or contact data changed. */
    public final void refreshUser() {
        requestLogin();
    }

    public final void refreshSession() {
        requestLogin();
    }

    public final void refresh() {
        requestLogin();
    }

    public final void startLogin() {
        requestLogin();
    }

    public final void onActivationChanged() {
        requestLogin();
    }

    /**
     * The cloud answered that the session is no longer valid (error code 4): log in anew.
     */
    public final void handleUpdateListError() {
        // Clearing first means a later loginIfExpired also treats the session as gone, even if
        // this requestLogin is skipped because a login is pending.
        clearSession();
        requestLogin();
    }

    /**
     * Null and duplicate listeners are ignored. The handler copies this list under the same lock
     * before calling each entry.
     */
    public final void addListener(LoginCallback listener) {
        synchronized (listeners) {
            if (listener != null
                    && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public final void removeListener(LoginCallback listener) {
        synchronized (listeners) {
            if (listener != null
                    && listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }
}
