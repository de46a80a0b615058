/*
 * Turns each usable login result into a one-off sync notice, delivered to listeners on a dedicated
 * handler thread. onLoginResult stores the login and, unless a notice is already pending, calls
 * startAndReport when the runner is not started, sets busy and posts MSG_SYNC. The handler calls
 * every listener's onSynced, then clears busy and stops the runner under the manager's lock. The
 * handler itself sends nothing to the cloud; it only notifies the listeners.
 */
package app.cloud.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.common.ToggleRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 配置文件云同步
 */
public final class ProfileSyncManager extends ToggleRunner implements SessionManager.LoginCallback {
    public interface ProfileSyncCallback {
        void onSynced();
    }

    public LoginServiceResult loginResult = null;
    /**
     * True from the posting of MSG_SYNC until the handler has notified the listeners. It is tested
     * and set under the manager's lock.
     */
    public AtomicBoolean busy = new AtomicBoolean(false);
    public HandlerThread syncThread;
    public ProfileSyncHandler handler;
    public ArrayList<ProfileSyncCallback> listeners = new ArrayList<ProfileSyncCallback>();

    public ProfileSyncManager() {
        super(0);
    }

    @Override
    public final void onStartChecked() {
        syncThread = new HandlerThread("ProfileSyncManager$1");
        syncThread.start();
        handler = new ProfileSyncHandler(syncThread.getLooper(), this);
    }

    @Override
    public final void onStopChecked() {
        syncThread.quit();
        busy.set(false);
    }

    @Override
    public final void onLoginResult(OperatingResult<LoginServiceResult> result) {
        loginResult = result.Result;

        if (loginResult != null) {
            // start sync task if possible
            synchronized (this) {
                if (busy.get()) {
                    return;
                }

                if (loginResult != null) {
                    if (!isStarted()) {
                        startAndReport();
                    }
                    busy.set(true);
                    handler.sendMessage(Message.obtain(handler, ProfileSyncHandler.MSG_SYNC));
                }
            }
        }
    }

    public final class ProfileSyncHandler extends Handler {
        // Message definitions
        static final int MSG_SYNC = 0;

        public ProfileSyncManager manager;

        public ProfileSyncHandler(Looper looper, ProfileSyncManager manager) {
            super(looper);

            this.manager = manager;
        }

        @Override
        public final void handleMessage(Message message) {

            switch (message.what) {

                case MSG_SYNC: {
                    // 同步完成消息
                    ArrayList<ProfileSyncCallback> snapshot;
                    synchronized (manager.listeners) {
                        snapshot = new ArrayList<ProfileSyncCallback>(manager.listeners);
                    }
                    for (ProfileSyncCallback listener : snapshot) {
                        // Exceptions are swallowed so every listener is called and the stop below
                        // still runs.
                        try {
                            listener.onSynced();
                        } catch (Exception e) {
                            // ignore any exception
                        }
                    }

                    synchronized (manager) {
                        manager.busy.set(false);
                        manager.stop();
                    }
                    break;
                }

                default:
                    super.handleMessage(message);
                    break;
            }
        }
    }
}
