/*
 * Loads the list of diagnostic software updates from the cloud upgrade service on a dedicated
 * HandlerThread and passes it to UpdateListener callbacks. A login that brings a session calls
 * requestUpdate, which starts the runner, sets busy and posts either message 0, a full load, or
 * message 1, a replay of the cached list. The handler decodes the Base64, compressed JSON reply
 * and may narrow it to installed packages through a second request. It then drops hidden or
 * disabled entries, caches and dispatches the outcome, and finally stops the runner and clears
 * busy.
 */
package app.cloud.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.NetPadCloudUpgradeService;
import com.draronex.dcloud.models.GetUpdateListParameter;
import com.draronex.dcloud.models.GetUpdateSpecifyVerListParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PackVersion;
import com.draronex.dcloud.models.ServiceRemotePackageInfo;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.common.FileCache;
import com.draronex.diagnostic.common.ToggleRunner;
import com.draronex.diagnostic.fwcom.servicedriver.download.Strategy;
import com.draronex.settings.ClientConfigStorage;
import com.draronex.settings.LoginState;

import appcontext.AppContextHolder;
import app.util.DeviceChecks;
import pinyin.ArrayUtils;
import app.archive.ArchiveUtils;
import app.profile.PackageEntry;
import app.profile.VehicleScanner;
import codec.Base64Codec;
import codec.BaseCodec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DiagnosticUpdater extends ToggleRunner implements SessionManager.LoginCallback
{
    /** Update list listener */
    public interface UpdateListener
    {
        void onUpdateListLoaded(OperatingResult<List<UpdateSoftWithSecurity>> result);
    }

    /**
     * Replaced only when a reply payload is decoded.
     */
    public Strategy strategyInfo;
    public LoginState config;
    public LoginServiceResult session;
    /**
     * Set by requestUpdate and cleared when the handler finishes or the runner stops. While it is
     * set, further requests are ignored with no callback.
     */
    public AtomicBoolean busy;
    public UpdateListHandler handler;
    /**
     * Set by onStartChecked. While it is true, requestUpdate always posts a full load.
     */
    public boolean started = false;
    public ArrayList<UpdateListener> listeners;
    /**
     * Written by the handler even on failure, so it may hold an error result or null.
     */
    public OperatingResult<List<UpdateSoftWithSecurity>> cachedResult;
    public HandlerThread updateThread;
    /**
     * Set by needsRefresh, not when a list arrives. Together with cachedCulture it decides how old
     * the cache is.
     */
    public long cachedTime;
    public String cachedCulture;

    /**
     * Text form of the last GetUpdateListParameter sent, stored just before the first service
     * call.
     */
    public String lastRequestParams = null;

    public DiagnosticUpdater(LoginState config)
    {
        super(0);
        new HashMap<>();
        this.config = config;
        this.session = null;
        this.busy = new AtomicBoolean(false);
        this.listeners = new ArrayList<>();
        this.cachedResult = null;
        this.cachedCulture = null;
        this.cachedTime = 0L;
    }

    /**
     * Static and given the updater explicitly. Listeners are copied under lock so callbacks may
     * change the list, and each callback exception is printed and skipped.
     */
    public static void dispatchResult(DiagnosticUpdater updater, OperatingResult<List<UpdateSoftWithSecurity>> result)
    {
        ArrayList<UpdateListener> list;
        synchronized (updater.listeners) {
            list = new ArrayList<>(updater.listeners);
        }
        for (UpdateListener listener : list) {
            try {
                listener.onUpdateListLoaded(result);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void onStartChecked()
    {
        // onStopChecked does not reset this, so it stays true after a stop.
        started = true;
        updateThread = new HandlerThread("DiagnosticUpdater$1");
        updateThread.start();
        handler = new UpdateListHandler(updateThread.getLooper(), this);
    }

    @Override
    public void onStopChecked()
    {
        updateThread.quit();
        busy.set(false);
    }

    /**
     * The cache counts as fresh only when it holds a successful, non-empty list that is at most
     * 300000 ms (five minutes) old and was made for the current culture. Example: cachedTime 1000
     * and now 250000 give fresh, while now 400000 gives stale. An empty preCulture marks the cache
     * stale in any case.
     */
    public boolean needsRefresh()
    {
        String culture = config.profile.getLanguageConfig().getCulture();
        long now = System.currentTimeMillis();
        boolean stale;
        if (cachedResult != null && cachedResult.ErrorCode == 0 && cachedResult.Result != null && cachedResult.Result.size() != 0 && now - cachedTime <= 300000L && !TextUtils.isEmpty(cachedCulture) && cachedCulture.equals(culture)) {
            stale = false;
        } else {
            stale = true;
        }

        String preCulture = config.profile.getLanguageConfig().getPreCulture();
        if (TextUtils.isEmpty(preCulture)) {
            stale = true;
        }

        boolean refresh;
        // A preCulture that differs from the current culture forces a reload whatever the cache
        // holds.
        if (TextUtils.equals(preCulture, culture)) {
            refresh = stale;
        } else {
            refresh = true;
        }

        // A true answer restarts the age clock at now, records the current culture and discards
        // the cached result.
        if (refresh) {
            cachedTime = now;
            if (TextUtils.isEmpty(cachedCulture) || !cachedCulture.equals(culture)) {
                cachedCulture = culture;
            }

            if (cachedResult != null && cachedResult.Result != null) {
                // Clearing empties the list object itself, so a listener still holding that list
                // sees it empty.
                cachedResult.Result.clear();
                cachedResult.Result = null;
                cachedResult = null;
            }
        }

        return refresh;
    }

    @Override
    public void onLoginResult(OperatingResult<LoginServiceResult> result)
    {
        // A null Result also overwrites the session, so requestUpdate refuses requests until the
        // next login brings one.
        session = result.Result;
        if (session != null) {
            requestUpdate();
        }
    }

    /**
     * Forgets the cached update list, so the next request loads it from the server.
     */
    public synchronized void clearCache()
    {
        cachedResult = null;
        // A null result alone already makes needsRefresh report stale, and the time is zeroed
        // along with it.
        cachedTime = 0L;
    }

    public void refreshService()
    {
        requestUpdate();
    }

    /** Sends request messages to update handler */
    public synchronized void requestUpdate()
    {
        // Requests made while busy or without a session are dropped without notifying listeners.
        if (busy.get() || session == null) {
            return;
        }
        if (!isStarted()) {
            startAndReport();
        }

        busy.set(true);
        // Once started is true, every request is a full load. The needsRefresh check below is
        // reached only while started is false, and it picks a replay (1) or a reload (0).
        if (started) {
            Message msg = Message.obtain(handler, 0);
            handler.sendMessage(msg);
        } else if (!needsRefresh()) {
            Message message2 = Message.obtain(handler, 1);
            handler.sendMessage(message2);
        } else {
            Message message3 = Message.obtain(handler, 0);
            handler.sendMessage(message3);
            return;
        }
    }

    public final void removeListener(UpdateListener listener)
    {
        synchronized(listeners) {
            if (listener != null && this.listeners.contains(listener)) {
                this.listeners.remove(listener);
            }
        }
    }

    public final class UpdateListHandler extends Handler
    {
        public DiagnosticUpdater owner;
        public VehicleScanner packageFilter;

        public UpdateListHandler(Looper looper, DiagnosticUpdater owner)
        {
            super(looper);
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
            case 0:
                LoginServiceResult session = this.owner.session;
                LoginState config = this.owner.config;
                OperatingResult<List<UpdateSoftWithSecurity>> updateResult = null;

                NetPadCloudUpgradeService service = new NetPadCloudUpgradeService(config.profile.getServerConfig()
                        .getCloudUpgradeServiceUri());
                // The connection flag from the login state is copied onto each new service object.
                service.enabled = this.owner.config.connected;
                // The installed-package scan is built and refreshed once per handler, which means
                // once per runner start, and is then reused for later loads.
                if (packageFilter == null) {
                    packageFilter = new VehicleScanner();
                    packageFilter.refresh();
                }

                GetUpdateListParameter param = new GetUpdateListParameter();
                param.CultureInfo = this.owner.config.profile.getLanguageConfig().getCulture();
                String languageCode = ClientConfigStorage.getCultureStore()
                        .getString(param.CultureInfo, null);
                // A culture with no stored language code yields error 20010 without contacting the
                // server.
                if (TextUtils.isEmpty(languageCode)) {
                    updateResult = new OperatingResult(20010);
                } else {
                    Log.d("DiagnosticUpdater", ">>>>>>>>>>>>>>>>UpdateList Parameter");
                    param.LanguageCode = languageCode;
                    param.NumPerCode = 1;
                    param.ProductSN = session.SerialNo;
                    param.Server = "EN";
                    param.Ticket = session.SessionID;
                    param.AppPartialCode = 1;
                    param.AppPartialFlag = 1;
                    param.AllowPreOutOfDate = DeviceChecks.isAndroid10();
                    Log.d("DiagnosticUpdater", ">>>>>>>>>>>>>>>>UpdateList Parameter0");
                    // The parameter is sent in its string form, and the same text is kept in
                    // lastRequestParams.
                    lastRequestParams = param.toString();
                    Log.d("DiagnosticUpdater", ">>>>>>>>>>>>>>>>UpdateList Parameter2");
                    OperatingResult<String> firstResult =  service.getUpdateListExV2(lastRequestParams);
                    String language = this.owner.config
                            .profile.getLanguageConfig().getCulture();
                    String tempCulture = param.CultureInfo;
                    // If the culture changed while the request was running, the reply is dropped
                    // with error 20010. A null reply gives 20011.
                    if (!tempCulture.equals(language)) {
                        updateResult = new OperatingResult(20010);
                    } else if (firstResult == null) {
                        updateResult = new OperatingResult(20011);
                    } else {
                        if (!TextUtils.isEmpty(tempCulture)) {
                            // Recording this culture as preCulture is what later lets needsRefresh
                            // treat the cache for it as fresh.
                            this.owner.config.profile.getLanguageConfig().setPreCulture(tempCulture);
                        }

                        String result = firstResult.Result;
                        OperatingResult<List<UpdateSoftWithSecurity>> listResult = new OperatingResult();
                        updateResult = listResult;
                        try {
                            listResult.ErrorCode = firstResult.ErrorCode;

                            // An empty payload leaves listResult with only the ErrorCode, a null
                            // Result and an unchanged strategyInfo.
                            if (!TextUtils.isEmpty(result)) {
                                Base64Codec decoder = new Base64Codec(0, BaseCodec.CHUNK_SEPARATOR);

                                byte[] encode = null;
                                if (result != null) {
                                    encode = result.getBytes(StandardCharsets.UTF_8);
                                }
                                if (encode != null && encode.length != 0) {
                                    BaseCodec.Context context = new BaseCodec.Context();
                                    // The decoder gets two calls. The first feeds all the bytes,
                                    // and the second, with length -1, marks the end of input so
                                    // the remaining bits are flushed. context.available then gives
                                    // the decoded size.
                                    decoder.decode(encode, encode.length, context);
                                    decoder.decode(encode, -1, context);
                                    int length = context.available;
                                    encode = new byte[length];
                                    decoder.readResults(encode, length, context);
                                }

                                // The decoded bytes are compressed, and decompressToString yields
                                // the JSON text of a ServiceRemotePackageInfo.
                                String json = ArchiveUtils.decompressToString(encode);
                                ServiceRemotePackageInfo remoteInfo = JSON.parseObject(json, ServiceRemotePackageInfo.class);
                                // With the filter enabled, only remote codes also found among
                                // installed packages are kept, and a second request asks for
                                // updates relative to their installed versions.
                                if (packageFilter.enabled) {
                                    List<UpdateSoftWithSecurity> softwareList = remoteInfo.PSUpdateSoftWithSecurityList;
                                    Collection pkgList = new ArrayList<>(packageFilter.vehicles.values());
                                    ArrayList<PackageEntry> pkgToUpdate = new ArrayList<>();

                                    for (int i = 0; i < softwareList.size(); ++i) {
                                        String codeNo = softwareList.get(i).CodeNo;
                                        // The first installed entry with this code is kept, and
                                        // remote codes with no installed package are skipped.
                                        Optional optional = pkgList.stream().filter(new CodeMatcher(codeNo)).findFirst();
                                        if (optional.isPresent()) {
                                            pkgToUpdate.add((PackageEntry) optional.get());
                                        }
                                    }

                                    param.PackVersions = new PackVersion[pkgToUpdate.size()];

                                    for (int j = 0; j < pkgToUpdate.size(); ++j) {
                                        param.PackVersions[j] = new PackVersion();
                                        param.PackVersions[j].PackageCode = (pkgToUpdate.get(j)).packageCode;
                                        String version = (pkgToUpdate.get(j)).version;
                                        // Example: installed "V2.10" is sent as "2.10". Versions
                                        // without a leading V are sent unchanged.
                                        if (!TextUtils.isEmpty(version) && version.startsWith("V")) {
                                            version = version.substring(1);
                                        }

                                        param.PackVersions[j].Version = version;
                                    }

                                    // The second call's result replaces listResult entirely,
                                    // including its ErrorCode.
                                    listResult = service.getUpdateSpecifyVerListEx(GetUpdateSpecifyVerListParameter.create(param));
                                } else {
                                    listResult.Result = remoteInfo.PSUpdateSoftWithSecurityList;
                                }

                                // Taken from the first reply, even when the list itself comes from
                                // the second request.
                                this.owner.strategyInfo = remoteInfo.StrategyInfo;
                                updateResult = listResult;
                            }
                        } catch (Exception exc) {
                            // Only the IOException that decompressToString rethrows undeclared
                            // (@SneakyThrows) is caught here.
                            if (!(exc instanceof IOException)) throw exc;
                            exc.printStackTrace();
                            updateResult = null;
                        }
                    }
                }

                // Only a successful, non-empty list is filtered and recorded. Failures and nulls
                // go straight to the cache and the listeners.
                if (updateResult != null && updateResult.isSuccess() && !ArrayUtils.isEmptyList(updateResult.Result)) {
                    String lang = this.owner.config.profile.getLanguageConfig().getCulture();
                    if (updateResult.isSuccess() && !ArrayUtils.isEmptyList(updateResult.Result)) {
                        Map<String, String> localizedNames = ClientConfigStorage.getPackageNames(lang);
                        if (!ArrayUtils.isEmptyMap(localizedNames)) {
                            // Entries are removed in place through the iterator. Null entries and
                            // codes with no localized name are kept.
                            for (Iterator<UpdateSoftWithSecurity> iterator = updateResult.Result.iterator(); iterator.hasNext();) {
                                UpdateSoftWithSecurity soft = iterator.next();
                                if (soft == null) {
                                    continue;
                                }
                                String softDescription = localizedNames.get(soft.CodeNo);
                                if (TextUtils.isEmpty(softDescription)) {
                                    continue;
                                }
                                if (ClientConfigStorage.isHidden(softDescription)
                                    || ClientConfigStorage.isDisabled(softDescription)) {
                                    iterator.remove();
                                }
                            }
                        }
                    }

                    // Example: codes A and B give "A, B, " with a trailing separator, which is
                    // stored in the file cache.
                    StringBuilder codeBuilder = new StringBuilder();
                    Iterator codeIterator = updateResult.Result.iterator();
                    while(codeIterator.hasNext()) {
                        codeBuilder.append(((UpdateSoftWithSecurity)codeIterator.next()).CodeNo + ", ");
                    }
                    FileCache.get(AppContextHolder.getContext()).putString("RemotePackageCodeCache", codeBuilder.toString());
                }

                // The cache is overwritten with whatever this load produced, including null or an
                // error.
                this.owner.cachedResult = updateResult;
                DiagnosticUpdater.dispatchResult(this.owner, updateResult);
                break;
            case 1:
                // Replays the cached result, which may be null.
                DiagnosticUpdater.dispatchResult(this.owner, this.owner.cachedResult);
                break;
            default:
                super.handleMessage(msg);
                // Unknown codes return before the stop below, leaving busy set.
                return;
            }

            // Both handled cases stop the runner and clear busy, which ends the cycle so the next
            // requestUpdate can post again.
            this.owner.stop();
            this.owner.busy.set(false);
        }
    }
}
