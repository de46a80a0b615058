/*
 * Fetches the address of a maintenance document library from the cloud on its own handler thread
 * and hands it to listeners. The document type is read from the model profile once, at
 * construction. With no type, starting creates no thread and stopping quits none. onLoginResult
 * only stores the login. A MSG_GETURL makes the handler send the request for the DAIDA type,
 * notify every listener with a DocUrl, then stop the runner and clear busy. prepare and isPrepared
 * wrap the runner's start call and started state.
 */
package app.cloud.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudWebServiceParameter;
import com.draronex.dcloud.models.PadCloudWebServiceResult;
import com.draronex.dcloud.models.StringServiceResult;
import com.draronex.diagnostic.common.ToggleRunner;
import com.draronex.settings.LoginState;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 维修资料地址加载器
 */
public final class MaintainDocUrlLoader extends ToggleRunner implements SessionManager.LoginCallback {
    /**
     * Called on the loader thread after every request, whatever the outcome; the DocUrl holds the
     * address only when the request gave one.
     */
    public interface DocUrlCallback {
        void onDocUrlLoaded(DocUrl url);
    }

    /**
     * The url field stays null unless a DAIDA request returned an address, so listeners must allow
     * for null.
     */
    public static final class DocUrl{
        /** The maintenance document library's address (DAIDA). */
        public String url;
    }

    public LoginState settings;
    public LoginServiceResult loginResult;

    /**
     * Cleared when the runner stops and again when a request finishes.
     */
    public AtomicBoolean busy;
    public HandlerThread docThread;
    public MaintainDocHandler handler;
    public ArrayList<DocUrlCallback> listeners;

    /**
     * Fixed at construction, so later changes to the model profile's doc type are not seen here.
     */
    public String docType;

    public MaintainDocUrlLoader(LoginState settings) {
        super(0);
        this.settings = settings;
        loginResult = null;

        busy = new AtomicBoolean(false);
        listeners = new ArrayList<DocUrlCallback>();

        docType = settings.profile.getModelProfile().getMaintainDocType();
    }

    /** The loader's thread and handler exist once it is started. */
    public final boolean isPrepared() {
        return isStarted();
    }

    public final void prepare() {
        startAndReport();
    }

    public final boolean hasDocType(){
        return !TextUtils.isEmpty(docType);
    }

    @Override
    public final void onStartChecked() {
        // With an empty doc type no thread or handler is made, so handler stays null and nothing
        // can be posted to it.
        if(hasDocType()) {
            docThread = new HandlerThread("MDOCURL$1");
            docThread.start();
            handler = new MaintainDocHandler(docThread.getLooper(), this);
        }
    }

    @Override
    public final void onStopChecked() {
        // docThread is null until a start with a doc type has run, so a stop before any start does
        // nothing.
        if(hasDocType() && docThread != null) {
            docThread.quit();
            busy.set(false);
        }
    }

    @Override
    public final void onLoginResult(OperatingResult<LoginServiceResult> result) {
        // The login is only stored here and no work is posted. The handler reads it on the loader
        // thread when a request runs.
        loginResult = result.Result;
    }

    public final class MaintainDocHandler extends Handler {
        // Message definitions
        static final int MSG_GETURL = 0;

        public MaintainDocUrlLoader loader;

        public MaintainDocHandler(Looper looper, MaintainDocUrlLoader loader) {
            super(looper);

            this.loader = loader;
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GETURL: {
                    DocUrl url = new DocUrl();

                    String type = this.loader.docType;
                    // With no doc type, the DocUrl goes to the listeners with its url still null.
                    if(this.loader.hasDocType()){
                        // DRARONEX needs no request. Any unknown type also falls through to the
                        // notification.
                        if("DRARONEX".equals(type)){
                            // nothing to load for DRARONEX
                        }else if("DAIDA".equals(type)){
                            OperatingResult<StringServiceResult> result = null;

                            PadCloudWebServiceResult login = this.loader.loginResult;
                            // A request needs a login with a non-empty session ID. Otherwise
                            // result stays null and so does the url.
                            if (login != null
                                    && !TextUtils.isEmpty(login.SessionID)) {
                                NetPadCloudAuthService service;
                                service = new NetPadCloudAuthService(
                                        this.loader.settings.profile.getModelProfile().getCloudPadServiceUri());
                                service.connected = this.loader.settings.connected;
                                PadCloudWebServiceParameter parameter = new PadCloudWebServiceParameter();
                                parameter.CultureInfo = this.loader.settings.profile.getUserProfile2().getCulture();
                                parameter.SessionID = login.SessionID;

                                result = service.getDaidaLibUrl(parameter);
                            }

                            // Only an ErrorCode of exactly zero with a result counts. Even then
                            // the url is only as good as the answer's String, which may itself be
                            // empty.
                            if (result != null && result.ErrorCode == 0 && result.Result != null) {
                                url.url = result.Result.String;
                            }
                        }
                    }

                    // notify listeners from a copy of the list taken under its lock
                    this.loader.notifyListeners(url);
                    // Cleared after listeners have run and the runner has stopped, so a request
                    // made meanwhile is not posted to the quitting thread.
                    this.loader.stop();
                    this.loader.busy.set(false);
                    break;
                }

                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }

    public final void addListener(DocUrlCallback callback) {
        synchronized (listeners) {
            if (callback != null
                    && !listeners.contains(callback)) {
                listeners.add(callback);
            }
        }
    }

    public final void removeListener(DocUrlCallback callback) {
        synchronized (listeners) {
            if (callback != null
                    && listeners.contains(callback)) {
                listeners.remove(callback);
            }
        }
    }

    /**
     * Runs on the caller's thread, which is the loader thread when the handler calls it. Listener
     * exceptions are swallowed so every listener is called and the caller's stop still runs
     * afterwards.
     */
    public final void notifyListeners(DocUrl url) {
        ArrayList<DocUrlCallback> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<DocUrlCallback>(listeners);
        }
        for (DocUrlCallback listener : snapshot) {
            try {
                listener.onDocUrlLoaded(url);
            } catch (Exception ignored) {
            }
        }
    }
}
