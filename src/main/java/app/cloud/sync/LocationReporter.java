/*
 * Reports the device's stored position to the cloud on its own handler thread, each time a usable
 * login result arrives. onLoginResult keeps the login and, unless a report is already pending,
 * calls startAndReport when the runner is not started, raises the reporting flag and posts one
 * MSG_REPORT. The handler reads the position file, sends it with the login's session ID, and tells
 * every listener whether it worked. It then stops the runner and clears the flag, so the next
 * login result starts a new thread. loadPosition returns the last position that was read from the
 * file or accepted by the cloud.
 */
package app.cloud.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.archive.FileUtils;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportLocationServiceParameter;
import com.draronex.diagnostic.common.ToggleRunner;
import com.draronex.settings.NetworkStateMonitor;
import diagnosis.paths.LocationPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 位置上报器
 */
public final class LocationReporter extends ToggleRunner implements SessionManager.LoginCallback {
    /**
     * Called on the report thread after each MSG_REPORT. The value is true unless the file held a
     * position and the report failed or got no answer, so it is also true when there is no
     * position file or the file is empty.
     */
    public interface ReportCallback {
        void onLocationReported(boolean isOk);
    }

    /**
     * Supplies the context, and the login state whose connected flag decides which position file
     * is read.
     */
    public NetworkStateMonitor settings;
    public LoginServiceResult loginResult;
    /**
     * True from the posting of MSG_REPORT until the handler has finished it. onLoginResult posts
     * nothing while it is set, so at most one report is queued.
     */
    public AtomicBoolean reporting;
    public HandlerThread reportThread;
    public ReportHandler handler;
    public ArrayList<ReportCallback> listeners;
    /**
     * Empty string until a position is read or reported, and loadPosition treats empty as not
     * cached.
     */
    public String cachedPosition;

    /**
     * Fills the cache from a file: the external location file while the cloud is connected, the
     * local one otherwise. A missing or empty file leaves the cache empty, so the next call reads
     * the file again. Once the cache is set this method never re-reads the file; only a successful
     * report replaces the value.
     */
    public final String loadPosition() {
        if (TextUtils.isEmpty(cachedPosition)) {
            String positionPath = LocationPaths.getExternalLocationFilePath(settings.context);
            if(!settings.loginState.connected){
                positionPath = LocationPaths.getLocationFilePath(settings.context);
            }
            if (FileUtils.isPathExists(positionPath)) {
                String position = FileUtils.readFileToString(new File(positionPath), "UTF-8");
                if (!TextUtils.isEmpty(position)) {
                    cachedPosition = position;
                }
            }
        }
        return cachedPosition;
    }

    public final String getLocationJson() {
        return loadPosition();
    }

    public LocationReporter(NetworkStateMonitor settings) {
        super(0);
        this.settings = settings;
        loginResult = null;
        reporting = new AtomicBoolean(false);
        listeners = new ArrayList<ReportCallback>();
        cachedPosition = "";
    }

    @Override
    public final void onStartChecked() {
        // A new thread and handler are made on every start, because onStopChecked quits the
        // previous thread.
        reportThread = new HandlerThread("LocationReporter$1");
        reportThread.start();
        handler = new ReportHandler(reportThread.getLooper(), this);
    }

    @Override
    public final void onStopChecked() {
        reportThread.quit();
        reporting.set(false);
    }

    @Override
    public final void onLoginResult(OperatingResult<LoginServiceResult> result) {
        // Stored even when null. A report already queued then reads no login, sends nothing and
        // counts as failed.
        this.loginResult = result.Result;

        if (this.loginResult != null) {
            // start report task if possible
            synchronized (this) {
                if (reporting.get()) {
                    return;
                }

                if (loginResult != null) {
                    // handler is created only in onStartChecked, so the runner must be started
                    // before the message is sent.
                    if (!isStarted()) {
                        startAndReport();
                    }
                    reporting.set(true);
                    handler.sendMessage(Message.obtain(handler, ReportHandler.MSG_REPORT));
                }
            }
        }
    }

    public final class ReportHandler extends Handler {
        // Message definitions
        static final int MSG_REPORT = 0;

        public LocationReporter reporter;

        public ReportHandler(Looper looper, LocationReporter reporter) {
            super(looper);

            this.reporter = reporter;
        }

        @Override
        public final void handleMessage(Message message) {

            switch (message.what) {

                case MSG_REPORT: {
                    boolean isOk = true;
                    // Same file choice as loadPosition: the external file while connected, the
                    // local one otherwise.
                    String positionPath = LocationPaths.getExternalLocationFilePath(settings.context);
                    if(!reporter.settings.loginState.connected){
                        positionPath = LocationPaths.getLocationFilePath(reporter.settings.context);
                    }
                    if (FileUtils.isPathExists(positionPath)) {
                        String position = FileUtils.readFileToString(new File(positionPath), "UTF-8");
                        if (!TextUtils.isEmpty(position)) {
                            NetPadCloudAuthService service = new NetPadCloudAuthService(
                                    settings.loginState.profile.getModelProfile().getCloudPadServiceUri());

                            service.connected = reporter.settings.loginState.connected;
                            ReportLocationServiceParameter parameter = new ReportLocationServiceParameter();
                            parameter.CultureInfo = settings.loginState.profile.getUserProfile2().getCulture();
                            parameter.Position = position;
                            LoginServiceResult login = reporter.loginResult;
                            OperatingResult<BooleanServiceResult> result = null;
                            // Without a login there is no session ID, so result stays null and the
                            // report counts as failed.
                            if (login != null) {
                                parameter.SessionID = login.SessionID;
                                result = service.reportLocation(parameter);
                            }
                            // Success needs an answer with ErrorCode zero or below and a result
                            // whose IsOK is true. Only then does the sent position replace the
                            // cache, so loadPosition afterwards returns what the cloud accepted.
                            if (result != null && result.ErrorCode <= 0) {
                                if (result.Result != null && result.Result.IsOK) {
                                    reporter.cachedPosition = position;
                                    isOk = true;
                                } else {
                                    isOk = false;
                                }
                            } else {
                                isOk = false;
                            }
                        } else {
                            // An empty position file is removed. isOk stays true, so listeners
                            // hear success although nothing was sent.
                            FileUtils.deletePath(positionPath);
                        }
                    }

                    // notify listeners
                    ArrayList<ReportCallback> snapshot;
                    // The list is copied under its lock so that listeners can be added or removed,
                    // even from inside a callback, without disturbing the loop.
                    synchronized (reporter.listeners) {
                        snapshot = new ArrayList<ReportCallback>(reporter.listeners);
                    }
                    for (ReportCallback listener : snapshot) {
                        // A listener that throws is skipped, so the others still hear the result
                        // and the stop below still runs.
                        try {
                            listener.onLocationReported(isOk);
                        } catch (Exception e) {
                            // ignore any exception
                        }
                    }

                    // Cleared after stop(), so a login result arriving meanwhile is not queued on
                    // the quitting thread, and the next one queues a new report. Every report ends
                    // by stopping the runner.
                    reporter.stop();
                    reporter.reporting.set(false);
                    break;
                }

                default:
                    super.handleMessage(message);
                    break;
            }
        }
    }

    /**
     * Null and duplicate listeners are ignored, so each listener is told once per report.
     */
    public final void addListener(ReportCallback listener) {
        synchronized (listeners) {
            if (listener != null
                    && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public final void removeListener(ReportCallback listener) {
        synchronized (listeners) {
            if (listener != null
                    && listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }
}
