/*
 * Drives diagnostic package runs for the host app manager: it picks and activates a VCI channel,
 * checks that a package may and can run, starts the processor dispatcher, sends the run request
 * and resets the shared DiagnosisSession when the run stops. The constructor wires the session to
 * the core, registers the runner as listener on the process-wide NativeVciManager and on the USB
 * device manager, and builds the tryout guard. runDiagnostic and runThirdPartyPackage fill session
 * fields from their arguments and check package info. buildVciIfNecessary, reached through
 * preparePackage and setCurrentPackage, picks the channel, runPackage starts the run, and
 * onProcessStopped clears the client's package and resets the session. Channel and USB callbacks
 * update the same session and can cancel the running package, while the send and record methods
 * act through the dispatcher built on that session.
 */
package com.draronex.appcore;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.common.VoltageModel;
import com.draronex.appcore.database.TryoutModel;
import com.draronex.appcore.diagnosis.BaseProcessor;
import com.draronex.appcore.diagnosis.Callback;
import com.draronex.appcore.diagnosis.DiagnosisSession;
import com.draronex.appcore.diagnosis.EndStep;
import com.draronex.appcore.diagnosis.DiagnosticListener;
import com.draronex.appcore.diagnosis.MsgProcessor;
import com.draronex.appcore.diagnosis.ProcessorDispatcher;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.EndMessage;
import com.draronex.appcore.diagnosis.message.MsgMessage;
import com.draronex.appcore.report.DiagnosticReportDao;
import com.draronex.dcloud.models.VCIVersionResult;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.settings.ProfileManager;
import com.draronex.settings.VCIProfile;
import com.draronex.settings.VciProfileStore;
import com.ralmezo.platform.MyExport;

import appcontext.AppContextHolder;

import io.netty.util.ReferenceCounted;
import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.vci.Channel;
import app.vci.ChannelSelector;
import crypto.FileCrypto;
import app.loader.ErrorCode;
import diagnosis.paths.RecordPaths;
import diagnosis.paths.ReportPaths;
import pinyin.PinyinUtils;
import app.datastream5.DataSource;
import app.datastream5.CsvWriter;
import scan.ScanService;
import app.storage.CdsReferenceStore;
import renmevo.DriverHolder;
import usb.UsbDeviceProvider;
import app.bluetooth2.NativeVciManager;
import app.bluetooth2.UsbDeviceManager;
import app.bluetooth2.UsbVciChannel;
import app.bluetooth2.VciChannel;
import app.bluetooth2.VciDetector;

/**
 * Serves as firmware-upgrade and channel listener for NativeVciManager, as attach/detach listener
 * for UsbDeviceManager and as the session's taskState; only buildVciIfNecessary is synchronized,
 * so the other methods run on whichever thread calls them.
 */
public final class DiagnosticRunner implements NativeVciManager.FirmwareUpgradeListener,
        UsbDeviceProvider.UsbDeviceListener, Callback, ScanService.ScanListener {
    public DiagnosticPackageManager packageManager;
    /**
     * Same object as appContext; this name is used where the runner reports USB attach and detach
     * to the host.
     */
    public DiagnosticAppManager vciHost;
    public Context context;
    public ProfileManager settings;
    public DAVMServiceClient davmClient;
    /**
     * The core's vciConnector; onDeviceAttached shares the USB device only while this is set.
     */
    public VciDetector deviceManager;
    public DiagnosticAppManager appContext;
    public NativeVciManager vciManager;
    /**
     * Built from the model profile's tryout count; runPackage reads its limit and the stored
     * tryout record on devices that are not activated.
     */
    public DriverHolder tryoutGuard;

    /**
     * Set at the start of each run request and afterwards only logged, in onStartConfirmed.
     */
    public String currentPackageName;
    public String[] startArgs = new String[0];

    /**
     * Host listener that receives forwarded firmware progress and onBeforeSwitch; every forward
     * checks it for null.
     */
    public NativeVciManager.FirmwareUpgradeListener listener;
    /**
     * The dispatcher below is built on this session, and onProcessStopped resets it field by field
     * once a run ends.
     */
    public DiagnosisSession session = new DiagnosisSession();
    /**
     * Cleared when a run is requested and set when the current channel fails with an IOException.
     */
    public AtomicBoolean exitRequested;
    /**
     * Set when the run request goes out; the first frame of the run clears it and confirms the
     * start.
     */
    public final AtomicBoolean awaitingStart = new AtomicBoolean(false);
    public AppCallbacks callbacks;
    /**
     * Package ids that run without a VCI besides those ending in "demo".
     */
    public String[] demoPackages = new String[0];

    public CdsReferenceStore referenceStore;
    /**
     * Field initializers run in declaration order, so session is already constructed when it is
     * passed here.
     */
    public ProcessorDispatcher diagnosisDispatcher = new ProcessorDispatcher(session);

    public DiagnosticRunner(DiagnosticAppManager core,
                            NativeVciManager.FirmwareUpgradeListener hostListener) {


        // The session gets the core, its settings and context, this runner and the core's DAVM
        // client; onProcessStopped later clears taskState, and runPackage sets it again before
        // each run.
        session.core = core;
        session.settings = core.clientConfig.service.settings;
        session.context = core.context;
        new DefaultEventExecutorGroup(1);
        // Reports are stored under the reports path derived from the session context.
        session.reportManager = new DiagnosticReportDao(ReportPaths.getReportsPath(session.context), session.context);
        session.appCore = this;
        session.started = true;
        session.davmClient = core.dummyClient;
        session.taskState = this;
        exitRequested = new AtomicBoolean(false);

        context = core.context;
        appContext = core;
        vciHost = core;
        settings = core.clientConfig.service.settings;
        listener = hostListener;
        packageManager = core.packageManager;
        // The runner's own client starts null; the core's client, held as session.davmClient and
        // appContext.dummyClient, is what starts and stops packages.
        davmClient = null;

        NativeVciManager manager;
        // Lazily creates the process-wide NativeVciManager under a class lock, so runners built on
        // different threads end up with the same instance.
        synchronized (NativeVciManager.class) {
            if (NativeVciManager.instance == null) {
                NativeVciManager.instance = new NativeVciManager(context);
            }
            manager = NativeVciManager.instance;
        }
        vciManager = manager;
        // drop an earlier registration, then register this runner once as channel listener
        synchronized (manager.lock) {
            if (manager.listeners.contains(this)) {
                manager.listeners.remove(this);
            }
        }
        // selector is the same object as manager, so both blocks lock the same monitor; the
        // contains check keeps a second entry from delivering each channel event twice.
        ChannelSelector selector = vciManager;
        synchronized (selector.lock) {
            if (!selector.listeners.contains(this)) {
                selector.listeners.add(this);
            }
        }
        // The USB listener registration is deduplicated the same way, but without a lock.
        UsbDeviceManager usbManager = UsbDeviceManager.Holder.INSTANCE;
        if (!usbManager.listeners.contains(this)) {
            usbManager.listeners.add(this);
        }
        int tryoutTimes = settings.getModelProfile().getTryoutTimes();
        tryoutGuard = new DriverHolder(context, tryoutTimes);

        referenceStore = new CdsReferenceStore(context);
        this.deviceManager = core.vciConnector;


    }

    public final CdsReferenceStore getReferenceStore() {
        return referenceStore;
    }

    /**
     * Returns null when there is no session, no selected channel or a selector state of 4 or 5.
     * sessionState is only set by buildVciIfNecessary once the selector holds a protocol, and
     * onProcessStopped clears it, so a voltage is read only between those two.
     */
    public final VoltageModel.Voltage readVoltage() {
        if (session != null) {
            ChannelSelector selector = session.sessionState;
            if (selector != null) {
                if (selector.state == 4
                        || selector.state == 5) {
                    return null;
                }
                VoltageModel.Voltage volt = new VoltageModel.Voltage();

                MyExport.shareReadPinVoltage();
                // first reports whether the read worked; on failure vehicleVoltage keeps the
                // default of a fresh Voltage.
                Pair<Boolean, Short> result = MyExport.readVehicleVoltage();
                if (result.first) {
                    volt.vehicleVoltage = result.second;
                }
                return volt;
            }
        }
        return null;
    }

    @Override
    public final void onVCIFirmwareUpgradeProgressChanged(int progress) {
        if (listener != null)
            listener.onVCIFirmwareUpgradeProgressChanged(progress);
    }

    @Override
    public final void onZooFirmwareUpgradeProgressChanged(int progress) {
        if (listener != null)
            listener.onZooFirmwareUpgradeProgressChanged(progress);
    }

    /**
     * Forwarded to the host; onSwitched below only logs and is not forwarded.
     */
    @Override
    public final void onBeforeSwitch(Channel channel) {
        Log.d("DiagnosticRunner", "vci channel opened!");
        if (listener != null)
            listener.onBeforeSwitch(channel);
    }


    @Override
    public final void onSwitched(Channel oldChannel, Channel newChannel) {
        Log.d("DiagnosticRunner", "vci channel changed!");
    }

    /**
     * For an IOException on the channel in use, records error 10116 on the session, asks the app
     * to exit and cancels the running package unless the run is already ending; other failures
     * stop the runner's own DAVM client when it holds a running package.
     */
    @Override
    public final void onChannelFailed(Channel oldChannel, ChannelSelector.ErrorInfo errorInfo) {
        Exception error = errorInfo.error;
        if (error != null && error instanceof IOException) {
            if (oldChannel != vciManager.current) {
                Log.d("DiagnosticRunner", "bt channel disconnected,but current used channel is tty,so ignore it.");
                return;
            }
            Log.d("DiagnosticRunner", "vci has disconnected which use bt channel.");
            if (session != null) {
                DiagnosisSession.ErrorInfo info = new DiagnosisSession.ErrorInfo();
                info.code = 10116;
                info.text = "R.text.BLUETOOTH_DISCONNECTED";
                session.errorInfo = info;
            }
            // Set before the cancel check below, so the exit request stands even when cancelling
            // is skipped.
            exitRequested.set(true);
            Log.d("DiagnosticRunner", "VCI channel disconnected,diagnostic app should exit.");
            // finished goes back to false here, so a later onProcessStopped still runs its full
            // session reset.
            session.finished.set(false);
            ProcessorDispatcher dispatcher = diagnosisDispatcher;
            if (dispatcher != null) {
                BaseProcessor processor = dispatcher.currentProcessor;
                // No cancel is sent while the EndStep processor is current, or while a
                // MsgProcessor's last message has flag 14 or 15; the cast below only runs for
                // MsgProcessor because EndStep returns first.
                if (processor != null
                        && (processor instanceof MsgProcessor || processor instanceof EndStep)) {
                    if (processor instanceof EndStep) {
                        return;
                    }
                    MsgMessage lastMessage = ((MsgProcessor) processor).lastMessage;
                    if (lastMessage != null && (lastMessage.flag == 15 || lastMessage.flag == 14)) {
                        return;
                    }
                }
            }
            // Stops the package only when the core reports the DAVM service connected.
            cancelWhenVciInvalid();
        } else {
            // sendCommandArray refuses input once session.packageInfo is null, so the command goes
            // out before packageInfo is cleared.
            if (davmClient != null && davmClient.getRunningPackage() != null) {
                sendCommandArray(65532, null);
                session.packageInfo = null;
                if (davmClient != null) {
                    davmClient.stop(true);
                }
            }
        }
    }

    @Override
    public final void onDeviceAttached(UsbDeviceProvider provider, UsbDevice usbDevice) {
        vciHost.onUsbDeviceChanged(usbDevice, true);
        Log.d("DiagnosticRunner", "kcxxx plugin.");
        UsbDeviceManager usbManager = UsbDeviceManager.Holder.INSTANCE;
        // The attached device becomes the session's requestDispatcher; buildVciIfNecessary and
        // onDeviceDetached overwrite it, and onProcessStopped clears it.
        session.requestDispatcher = usbManager.device;
        if (deviceManager != null) {
            usbManager.shareDevice();
        }
    }

    @Override
    public final void onDeviceDetached(UsbDeviceProvider provider, UsbDevice usbDevice) {
        // The session reference is cleared before the host is notified.
        session.requestDispatcher = null;
        vciHost.onUsbDeviceChanged(usbDevice, false);
    }

    /**
     * Returns MyExport.connectState after trying, in order, a tty channel, a USB channel and up to
     * three detection attempts through detectBtOnce; synchronized so two preparations cannot
     * switch channels at the same time. Background detection stays paused while a channel is held
     * and is resumed here only when none was selected.
     */
    public final synchronized ErrorCode buildVciIfNecessary(DiagnosticPackageInfo packageInfo) {
        Log.e("DiagnosticRunner", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>buildVCIIfNecessary");
        boolean downloadVci = settings.getModelProfile().getDownloadVciModel();
        // Reset first so a vci.bin path from an earlier package is not reused; it is set again
        // only when the download option is on and the file exists.
        MyExport.setDownloadVciPath("");
        String assembly = packageInfo == null ? "" : packageInfo.getEntryAssembly();
        MyExport.setSmartEnter(packageInfo != null && packageInfo.getApplicationId().equals("PD_QUICKENTER"));
        if (downloadVci && !TextUtils.isEmpty(assembly)) {
            File ff = new File(assembly);
            // vci.bin is looked up next to the entry assembly, e.g. entry /p/pkg/libdiag.so gives
            // /p/pkg/vci.bin.
            String vciPath = ff.getParent() + File.separator + "vci.bin";
            ff = new File(vciPath);
            if (ff.exists()) {
                MyExport.setDownloadVciPath(vciPath);
            }
        }
        final DiagnosticAppManager appManager = appContext;
        final VciDetector detector = appManager.vciConnector;
        if (appManager.firmwareManager != null) {
            appManager.firmwareManager.vciInfo = null;
        }
        // Paused so the background detector does not change channels while this method probes and
        // switches them.
        detector.pauseDetect();
        Channel ttyChannel = null;
        // Devices of type IP819TP skip tty probing and go straight to USB.
        if (!DeviceCompat.getDeviceType(AppContextHolder.getContext()).equalsIgnoreCase("IP819TP")) {
            ttyChannel = detector.detectTtyOnce();
        }
        List<Channel> list = detector.getActiveChannels();
        if (null != ttyChannel) {
            selectChannel(ttyChannel, list);
        } else {
            Channel usbChannel = detector.connectUsb(true);
            if (usbChannel != null) {
                // When the USB manager is not ready, polls hasUsbInterface every 50 ms; the loop
                // leaves once it is true or i passes 100, so it waits at most 101 sleeps of 50 ms,
                // about 5 s, and then asks for the USB channel once more.
                if (!UsbDeviceManager.Holder.INSTANCE.ready) {
                    int i = 0;
                    do {
                        if (UsbDeviceManager.Holder.INSTANCE.hasUsbInterface() || i > 100) {
                            break;
                        }
                        i++;
                        CommonUtils.sleepQuietly(50);
                    } while (true);
                    usbChannel = detector.connectUsb(true);
                    if (null == usbChannel) {
                        Log.e("DiagnosticRunner", "Usb detection failure.........");
                    }
                }
                if (null != usbChannel) {
                    selectUsbChannel(usbChannel, list);
                }
            }
            if (null == usbChannel) {
                // Three attempts are made; tryConnectChannel gets 3, 2 and 1 and removes a failed
                // channel from the detector only when passed 1.
                int tryCount = 3;
                Boolean isReBootBlue = appContext.clientConfig.service.settings.getModelProfile()
                        .getSupportRebootBlueTooth();
                if (isReBootBlue != null && isReBootBlue) {
                }
                // Waits for any running detection to finish and keeps it paused, so only the
                // explicit detectBtOnce calls below probe.
                detector.waitForDetectingComplete();
                detector.pauseDetect();
                do {
                    Log.e("DiagnosticRunner", "Ble try connect ........." + tryCount);
                    long start = System.currentTimeMillis();
                    boolean result = false;
                    Channel readyChannel = detector.detectBtOnce();
                    if (readyChannel != null) {
                        list = detector.getActiveChannels();
                        if (list != null && list.size() > 0) {
                            result = tryConnectChannel(list, tryCount);
                            if (result) {
                                break;
                            }
                        }
                    }
                    // A failed attempt closes and clears the current channel, so the next attempt
                    // starts with vciManager.current null and tryConnectChannel switches to the
                    // first listed channel.
                    Channel current = vciManager.current;
                    if (current != null) {
                        current.close();
                        vciManager.current = null;
                    }
                    tryCount--;
                } while (tryCount > 0);
                // With no channel after all attempts, detection is unpaused and scheduled at once,
                // provided the detector was started.
                if (vciManager.current == null) {
                    if (detector.isStarted()) {
                        detector.paused.set(false);
                        detector.scheduleDetect(0);
                    }
                }
            }
        }
        list.clear();
        // A non-empty protocol (selectUsbChannel copies the VCI serial number into it) makes the
        // selector the session's sessionState, which readVoltage requires; otherwise the current
        // channel is closed and dropped.
        if (vciManager != null && !TextUtils.isEmpty(vciManager.protocol)) {
            session.sessionState = vciManager;
            Log.d("DiagnosticRunner", ">>>>>>>>>>" + vciManager.protocol);
        } else {
            Log.d("DiagnosticRunner", ">>>>>>>>>>\u5e8f\u5217\u53f7\u4e3a\u7a7a");
            Channel current = vciManager.current;
            if (current != null) {
                current.close();
                vciManager.current = null;
            }
        }
        ErrorCode connectResult = MyExport.connectState;
        session.requestDispatcher = UsbDeviceManager.Holder.INSTANCE.device;
        // Detection resumes only when no channel is held; otherwise it stays paused until
        // onProcessStopped resumes it.
        if (vciManager.current == null) {
            detector.resumeDetect();
        }
        return connectResult;
    }

    /**
     * Closes only the first channel of type 2 in the list; later ones stay open. Callers use it
     * when more than one channel is listed and another channel becomes or stays current.
     */
    public final void releaseTypeTwoChannel(List<Channel> channels) {
        Channel btChannel = null;
        for (Channel channel : channels) {
            if (channel.type == 2) {
                btChannel = channel;
                break;
            }
        }
        if (btChannel != null) {
            btChannel.close();
        }
    }

    /**
     * Switches to the given channel unless the current one has type 1, which is kept. A replaced
     * current channel is closed; when there was no current channel or the type-1 one is kept, a
     * listed type-2 channel is closed instead. The current channel is then activated.
     */
    public final void selectChannel(final Channel channel, List<Channel> channels) {
        ChannelSelector selector = vciManager;
        Channel oldChannel = selector.current;
        if (oldChannel == null) {
            selector.switchTo(channel);
            if (channels.size() > 1) {
                releaseTypeTwoChannel(channels);
            }
        } else if (oldChannel.type != 1) {
            selector.switchTo(channel);
            oldChannel.close();
        } else {
            if (channels.size() > 1) {
                releaseTypeTwoChannel(channels);
            }
        }
        vciManager.current.activate();
    }

    /**
     * Stopping is skipped, and only logged, while the core reports the DAVM service disconnected.
     */
    public final void cancelWhenVciInvalid() {
        DiagnosticAppManager manager = appContext;
        if (!manager.clientConfig.state.davmConnected) {
            Log.e("DiagnosticRunner", "davm service unavailable,whenVCIInvalid Cancel sending... ");
            return;
        }
        app.pelnezo.DavmServiceClient controller = manager.dummyClient;
        controller.stopPackage(true);
    }

    /**
     * Returns false without a package, otherwise the client's stopPackage result. Only
     * LXH_SELFTEST has its packageInfo cleared here; other packages keep it until
     * onProcessStopped.
     */
    public final boolean cancelPackage() {
        DiagnosticPackageInfo packageInfo = session.packageInfo;
        if (packageInfo == null) {
            return false;
        }
        if (packageInfo.getApplicationId().equals("LXH_SELFTEST")) {
            session.packageInfo = null;
        }
        return appContext.dummyClient.stopPackage(true);
    }

    /**
     * Same as cancelPackage with its result dropped.
     */
    public final void clearSelfTestAndStart() {
        cancelPackage();
    }

    public final boolean stopVinScan() {
        return cancelPackage();
    }

    /**
     * The VIN scan has reported its result: the run is over.
     */
    public final void finishVinScan() {
        onProcessStopped();
    }

    /**
     * Connects the VCI for the package before it runs (see buildVciIfNecessary).
     */
    public final ErrorCode preparePackage(DiagnosticPackageInfo packageInfo) {
        return buildVciIfNecessary(packageInfo);
    }

    /**
     * Identical to preparePackage.
     */
    public final ErrorCode setCurrentPackage(DiagnosticPackageInfo packageInfo) {
        return buildVciIfNecessary(packageInfo);
    }

    /**
     * With no current channel it switches to the first listed one. A current channel of type 1, 8
     * or 32 is kept if its VCI answers, else replaced by the first listed channel and closed; any
     * other current channel is only tested with isAvailable. On success the current channel is
     * activated.
     */
    public final boolean tryConnectChannel(List<Channel> channels, int count) {
        boolean result;
        Channel readyChannel = vciManager.current;
        if (readyChannel == null) {
            readyChannel = channels.get(0);
            result = vciManager.switchChannel(readyChannel, true);
        } else {
            switch (readyChannel.type) {
                case 1:
                case 8:
                case 32:
                    if ((readyChannel instanceof UsbVciChannel ? (UsbVciChannel) readyChannel
                            : (VciChannel) readyChannel).detectVci()) {
                        if (channels.size() > 1) {
                            releaseTypeTwoChannel(channels);
                        }
                        // A kept channel is set to null so the removal below never drops a channel
                        // that answered.
                        readyChannel = null;
                        result = true;
                    } else {
                        Channel oldChannel = vciManager.current;
                        readyChannel = channels.get(0);
                        result = vciManager.switchChannel(readyChannel, true);
                        if (oldChannel != null) {
                            oldChannel.close();
                        }
                    }
                    break;
                default:
                {
                    // readyChannel is still the current channel here, so on the last attempt a
                    // failed availability check removes the current channel from the detector.
                    result = readyChannel.isAvailable(true);
                }
                break;
            }
        }
        // A true result with no current channel falls through to the removal check and still
        // returns true.
        if (result) {
            Channel currentChannel = vciManager.current;
            if (currentChannel != null) {
                currentChannel.activate();
                return result;
            }
        }
        // on the last attempt the failed channel is dropped from the detector
        if (readyChannel != null && count == 1) {
            appContext.vciConnector.removeChannel(readyChannel);
        }
        return result;
    }

    /**
     * Like selectChannel for a USB channel, except that a current type-8 channel is kept only if
     * detectVci succeeds; its serial number and VCI type then become the selector's protocol and
     * protocolId, read later by buildVciIfNecessary and runPackage. If it does not answer, the
     * selector switches to the first listed channel, not to the channel argument, and closes the
     * old one.
     */
    public final void selectUsbChannel(final Channel channel, List<Channel> channels) {
        ChannelSelector selector = vciManager;
        Channel oldChannel = selector.current;
        if (oldChannel == null) {
            selector.switchTo(channel);
            if (channels.size() > 1) {
                releaseTypeTwoChannel(channels);
            }
        } else if (oldChannel.type != 8) {
            selector.switchTo(channel);
            oldChannel.close();
        } else {
            UsbVciChannel vciChannel = (UsbVciChannel) oldChannel;
            boolean isConnected = vciChannel.detectVci();
            if (isConnected) {
                if (channels.size() > 1) {
                    releaseTypeTwoChannel(channels);
                }
                selector.protocol = vciChannel.serialNumber;
                selector.protocolId = vciChannel.vciType;
            } else {
                oldChannel = selector.current;
                selector.switchTo(channels.get(0));
                if (oldChannel != null) {
                    oldChannel.close();
                }
            }
        }
        if (selector.current != null) {
            selector.current.activate();
        }
    }

    /**
     * Asks the package manager for the package under the DiagPackagePreRun tag; on failure the
     * listener gets an end message with code 14, error 10112, report id -1 and the package id as
     * app id, and the run request returns false.
     */
    public final boolean checkPackageInfo(String packageId) {
        DiagnosticPackageManager manager = packageManager;
        boolean success = manager.getPackageInfo(packageId, "DiagPackagePreRun");
        if (!success) {
            EndMessage endMessage = new EndMessage();
            StringBuilder errorTextBuilder = new StringBuilder();
            endMessage.errorCode = 10112;
            errorTextBuilder.append("R.text.CannotGetPackageInformation");
            endMessage.errorText = errorTextBuilder.toString();
            endMessage.reportId = -1;
            session.message.setAppId(packageId);
            session.message.setBody(JSON.toJSONString(endMessage));
            session.message.setCode(14);
            sendMessage(session.message);
            return false;
        }
        return true;
    }

    /**
     * Clears the exit flag and per-run session fields, then reads args by code. Code 1 takes label
     * args[0] and optional application id args[1]; code 2 takes label, device id, optional
     * application id args[2] and a vehicle description args[3]. Any other code takes label,
     * application id, a numeric start time args[2] that sets pendingCode 3, and a culture args[3]
     * that overrides lang. Codes 1 and 2 need at least one and two elements; other codes accept
     * null or empty args.
     */
    public final boolean runDiagnostic(String pkg, String lang, int code, String[] args) {
        currentPackageName = pkg;
        exitRequested.set(false);
        session.culture = null;
        session.serialNumber = null;
        session.parameter = null;
        // A null or empty lang leaves culture null.
        if (!TextUtils.isEmpty(lang)) {
            session.culture = lang;
        }
        if (code == 1) {
            session.pendingCode = 1;
            if (args.length > 1) {
                session.applicationId = args[1];
            }
            session.pendingLabel = args[0];
            return checkPackageInfo(pkg);
        } else if (code == 2) {
            session.pendingCode = 2;
            if (args.length > 2) {
                session.applicationId = args[2];
            }
            String label = args[0];
            String deviceId = args[1];
            String parameter = null;
            if (args.length > 3) {
                parameter = args[3];
            }
            session.pendingLabel = label;
            session.deviceId = deviceId;
            DiagnosisSession.ClientSettings clientSettings = null;
            if (!TextUtils.isEmpty(parameter)) {
                if (!TextUtils.isEmpty(parameter)) {
                    // vehicle description as "key: value" lines
                    String[] split = parameter.split("\n");
                    // At least two lines are needed, else clientSettings stays null. Each line
                    // splits at its first colon, and lines without one or starting with it are
                    // skipped: Model: X5, Model Year: 18 and VIN: W123 on separate lines give
                    // token X5, name 18 and region W123. Titles are lowercased with
                    // Locale.ENGLISH, any title containing vin matches, and make or series lines
                    // are not kept.
                    if (split != null && split.length >= 2) {
                        clientSettings = new DiagnosisSession.ClientSettings();
                        for (int i = 0; i < split.length; i++) {
                            int index = split[i].indexOf(":");
                            if (index <= 0)
                                continue;
                            String title = split[i].substring(0, index).trim()
                                    .toLowerCase(Locale.ENGLISH);
                            String value = split[i].substring(index + 1).trim();
                            if (title.equals("model") || title.equals("vehicle type")) {
                                clientSettings.token = value;
                            } else if (title.equals("model year")
                                    || title.equals("vehicle year")) {
                                clientSettings.name = value;
                            } else if (title.indexOf("vin") > -1) {
                                clientSettings.region = value;
                            } else if (title.equals("make")
                                    || title.equals("model series")) {
                            } else if (title.equals("vehicle+ series")) {
                            }
                        }
                    }
                }
            }
            session.clientSettings = clientSettings;
            return checkPackageInfo(pkg);
        } else {
            session.pendingCode = 0;
            if (args != null && args.length > 0) {
                session.pendingLabel = args[0];
                if (args.length > 1) {
                    session.applicationId = args[1];
                }
                if (args.length > 2 && !TextUtils.isEmpty(args[2])) {
                    try {
                        // A parse failure logs the exception, sets startTime to 0 and leaves
                        // pendingCode at 0.
                        session.startTime = Long.valueOf(args[2]);
                        session.pendingCode = 3;
                    } catch (NumberFormatException nbe) {
                        nbe.printStackTrace();
                        session.startTime = 0L;
                    }
                }
                if (args.length > 3 && !TextUtils.isEmpty(args[3])) {
                    session.culture = args[3];
                }
            }
            return checkPackageInfo(pkg);
        }
    }

    /**
     * Like runDiagnostic, where param is the label and args[0] is not read. args must be non-null.
     */
    public final boolean runThirdPartyPackage(String pkg, String param,
                                      String serial, String vin, String startTime, String[] args) {
        currentPackageName = pkg;
        exitRequested.set(false);
        session.culture = null;
        session.serialNumber = null;
        // serial and vin go to extraJson and deviceName, fields runDiagnostic does not set.
        session.extraJson = serial;
        session.deviceName = vin;
        session.parameter = null;
        session.pendingCode = 0;
        session.pendingLabel = param;
        // Like args[2] below, a non-numeric startTime is logged and leaves startTime 0. A valid
        // args[2] overrides this value.
        if (!TextUtils.isEmpty(startTime)) {
            try {
                session.startTime = Long.valueOf(startTime);
            } catch (NumberFormatException nbe) {
                nbe.printStackTrace();
                session.startTime = 0L;
            }
        }
        if (args.length > 0) {
            if (args.length > 1) {
                session.applicationId = args[1];
            }
            if (args.length > 2 && !TextUtils.isEmpty(args[2])) {
                try {
                    session.startTime = Long.valueOf(args[2]);
                    session.pendingCode = 3;
                } catch (NumberFormatException nbe) {
                    nbe.printStackTrace();
                    session.startTime = 0L;
                }
            }
        }
        return checkPackageInfo(pkg);
    }


    /**
     * Checks in order the activation or tryout limit (10115), the DAVM connection (10114) and the
     * package files (10113 not found, 10117 master package missing); a failure clears
     * session.packageInfo and sends an end message with code 14 to the listener. On success it
     * prepares the zoo file, starts the dispatcher and sends the run request.
     */
    public final boolean runPackage(DiagnosticPackageInfo pkg) {
        session.packageInfo = pkg;
        boolean entryFound = true;
        boolean isPermit;
        if (DeviceCompat.isActivated(context)) {
            isPermit = true;
        } else {
            DriverHolder tryout = tryoutGuard;
            boolean limited;
            // A limit of zero or less means no tryout limit; otherwise a missing record counts as
            // 0 uses, e.g. a limit of 5 blocks the run once the record holds 5 or more.
            if (tryout.channel > 0) {
                TryoutModel model = tryout.connection.findTryout();
                limited = (model == null ? 0 : model.times.intValue()) >= tryout.channel;
            } else {
                limited = false;
            }
            isPermit = !limited;
        }
        String errorText;
        int errorCode;
        boolean result;
        String appId;
        if (!isPermit) {
            errorCode = 10115;
            errorText = "R.text.TRYOUTLIMITED";
            result = true;
            appId = "";
        } else {
            DiagnosticAppManager currentApp = appContext;
            if (!currentApp.clientConfig.state.davmConnected) {
                Log.i("DiagnosticRunner", "davm service unavailable,please wait... ");
                errorCode = 10114;
                isPermit = false;
                errorText = "R.text.DAVMServiceUnavailable";
            } else {
                errorCode = 0;
                errorText = "";
            }
            if (isPermit) {
                boolean isVehicleOk;
                if (pkg != null) {
                    String packageId = pkg.getApplicationId();
                    // LXH_VINSCAN and LXH_SELFTEST skip all file checks.
                    boolean builtIn = !TextUtils.isEmpty(packageId)
                            && (packageId.equals("LXH_VINSCAN") || packageId.equals("LXH_SELFTEST"));
                    if (!builtIn) {
                        // A missing install path or install directory counts as package not found.
                        if (TextUtils.isEmpty(pkg.getInstallPath()) || !new File(pkg.getInstallPath()).exists()) {
                            isVehicleOk = true;
                            entryFound = false;
                        } else if (pkg.getDependencies() != null && pkg.getDependencies().length != 0
                                && !TextUtils.isEmpty(pkg.getInstallPath())
                                ? !TextUtils.isEmpty(pkg.getEntryAssembly())
                                && pkg.getEntryAssembly().startsWith(pkg.getInstallPath())
                                : true) {
                            // Reached when the package has no dependencies or its entry assembly
                            // lies under the install path; a missing entry file here means package
                            // not found.
                            isVehicleOk = true;
                            if (TextUtils.isEmpty(pkg.getEntryAssembly()) || !new File(pkg.getEntryAssembly()).exists()) {
                                entryFound = false;
                            }
                        } else {
                            // entry assembly lives in a master package outside the install path
                            isVehicleOk = !TextUtils.isEmpty(pkg.getEntryAssembly())
                                    && new File(pkg.getEntryAssembly()).exists();
                        }
                    } else {
                        isVehicleOk = true;
                    }
                } else {
                    isVehicleOk = true;
                    entryFound = false;
                }
                if (pkg == null || !entryFound || !isVehicleOk) {
                    if (!entryFound) {
                        if (pkg == null) {
                            appId = "";
                        } else {
                            appId = pkg.getApplicationId();
                        }
                        errorCode = 10113;
                        isPermit = false;
                        errorText = "R.text.DiagnosticPackageNotFound";
                        result = true;
                    } else if (!isVehicleOk) {
                        String entryAssembly;
                        if (pkg != null && !TextUtils.isEmpty(entryAssembly = pkg.getEntryAssembly())
                                && entryAssembly.toLowerCase(Locale.ENGLISH).endsWith("libscan.so")) {
                            // The missing master package is named two directories above a
                            // libscan.so entry: /a/MASTER/lib/libscan.so gives entry dir
                            // /a/MASTER/lib, package dir /a/MASTER and app id MASTER. Other
                            // entries leave the app id empty.
                            String entryDir = entryAssembly.substring(0, entryAssembly.lastIndexOf("/"));
                            String packageDir = entryDir.substring(0, entryDir.lastIndexOf("/"));
                            appId = packageDir.substring(packageDir.lastIndexOf("/") + 1);
                            result = true;
                        } else {
                            result = true;
                            appId = "";
                        }
                        errorText = "R.text.MasterDiagnosticPackageNotFound";
                        errorCode = 10117;
                        isPermit = false;
                    } else {
                        isPermit = false;
                        result = true;
                        appId = "";
                    }
                    // With cleanup enabled, the package named by appId is uninstalled and dropped
                    // from the updater: the package itself when not found, the master package when
                    // its libscan.so entry is missing.
                    if (pkg != null && !TextUtils.isEmpty(appId)) {
                        DiagnosticAppManager manager = appContext;
                        if (manager.clientConfig.service.cleanupEnabled) {
                            manager.packageManager.uninstall(appId);
                            appContext.packageUpdaterManager.remove(appId);
                        }
                    }
                } else {
                    String title = "start to run " + pkg.getApplicationId();
                    Log.i("DiagnosticRunner", title);
                    session.errorInfo = null;
                    Log.d("DiagnosticRunner", "process engine started!");
                    // isEncrypted comes from the bins info in the current VCI profile for the
                    // connected protocolId; no profile or no entry means unencrypted.
                    VCIProfile profile = VciProfileStore.getCurrent();
                    VCIVersionResult.BinsInfo binsInfo;
                    boolean isEncrypted;
                    if (profile != null && (binsInfo = profile.getBinsInfo(vciManager.protocolId)) != null) {
                        isEncrypted = binsInfo.isEncry();
                    } else {
                        isEncrypted = false;
                    }
                    ChannelSelector selector = this.vciManager;
                    // The zoo file is looked for next to the selector's name path; an empty name
                    // skips the whole step.
                    if (!TextUtils.isEmpty(selector.name)) {
                        String rootPath = new File(selector.name).getParent();
                        String path;
                        // protocolId 0xA0 to 0xBF use zoo_sw.bin, e.g. 0xA5 gives /zoo_sw.bin and
                        // 0x38 gives /zoo.bin.
                        if (selector.protocolId >= 0xA0 &&
                                selector.protocolId <= 0xBF) {
                            path = "/zoo_sw.bin";
                        } else {
                            path = "/zoo.bin";
                        }
                        File zooInput = new File(rootPath + path);
                        String deviceType = DeviceCompat.getDeviceType(selector.context).toUpperCase(Locale.ENGLISH);
                        int protocolId = selector.protocolId;
                        boolean isHeightPower;
                        // Only ST100 checks a fixed list of protocol ids; every other device type
                        // asks PinyinUtils.isSpecialCode.
                        if (deviceType.equals("GT")
                                || deviceType.equals("G2T")
                                || deviceType.equals("NITRO")
                                || deviceType.equals("NITROHDT")) {
                            isHeightPower = PinyinUtils.isSpecialCode(protocolId);
                        } else if (deviceType.equals("ST100")) {
                            isHeightPower = protocolId == 0x38 ||
                                    protocolId == 0x3A ||
                                    protocolId == 0x3C ||
                                    protocolId == 0x40 ||
                                    protocolId == 0x4C ||
                                    protocolId == 0x5C ||
                                    protocolId == 0x83;
                        } else if (deviceType.equals("H6ELITE")) {
                            isHeightPower = PinyinUtils.isSpecialCode(protocolId);
                        } else {
                            isHeightPower = PinyinUtils.isSpecialCode(protocolId);
                        }
                        // The file is decrypted into the app's files directory only when it exists
                        // and the protocol is in the chosen set or the bins are encrypted; initZoo
                        // is called with that directory even when decryption failed.
                        if (zooInput.exists() && (isHeightPower || isEncrypted)) {
                            String zooPath = selector.context.getFilesDir().getAbsolutePath();
                            String zooTarget = zooPath + path;
                            if (FileCrypto.decryptFile(zooInput.getPath(), zooTarget)) {
                                Log.i("LegacyVCIDevice", ">>>>>>>>Decrypting files successfully.");
                            } else {
                                Log.e("LegacyVCIDevice", ">>>>>>>>Failed to decrypt the file...");
                            }
                            MyExport.initZoo(zooPath + "/");
                        }
                    }
                    diagnosisDispatcher.setPackageInfo(session.packageInfo);
                    diagnosisDispatcher.start(-1);
                    // taskState and finished are restored here because onProcessStopped clears
                    // taskState and leaves finished true after the previous run.
                    session.taskState = this;
                    if (session.finished.get()) {
                        session.finished.set(false);
                    }
                    // For LXH_VINSCAN the entry assembly sent with the run request is replaced by
                    // the session's report file path.
                    if (pkg.getApplicationId().equals("LXH_VINSCAN")) {
                        pkg.setEntryAssembly(session.getReportFilePath());
                    }
                    app.pelnezo.DavmServiceClient client = appContext.dummyClient;
                    // The run request is sent only while the client holds no package;
                    // onProcessStopped clears it again, and so does a failed run request. The
                    // first frame of the run then confirms the start (onStartConfirmed).
                    if (client.packageInfo == null) {
                        client.packageInfo = pkg;
                        if (!client.sendMessage("draronex.davm.run", pkg)) {
                            client.packageInfo = null;
                        }
                        awaitingStart.set(true);
                    }
                    // Launch registration and the message app id happen whether or not a run
                    // request was sent.
                    appContext.packageManager.registerPackageLaunched(pkg.getApplicationId());
                    session.message.setAppId(pkg.getApplicationId());
                    result = true;
                    appId = "";
                }
            } else {
                result = true;
                appId = "";
            }
        }
        // Every failed check ends here: packageInfo is cleared so the send methods refuse input,
        // and the end message carries the code, text, package name and display name.
        if (!isPermit) {
            session.packageInfo = null;
            EndMessage endMessage = new EndMessage();
            endMessage.errorCode = errorCode;
            endMessage.errorText = errorText;
            endMessage.reportId = -1;
            EndMessage.SimplePackage simplePackage = endMessage.data;
            simplePackage.packageName = appId;
            simplePackage.showName = pkg != null ? pkg.getText() : appId;
            session.message.setAppId("");
            session.message.setBody(JSON.toJSONString(endMessage));
            session.message.setCode(14);
            sendMessage(session.message);
        }
        // result is true on every path, so the return value is decided by errorCode alone.
        return errorCode != 0 ? false : result;
    }

    /**
     * The run has answered with its first frame: from now on the session's messages reach the
     * listener.
     */
    public final void onStartConfirmed() {
        Log.d("DiagnosticRunner", "package started: " + currentPackageName);
        session.finished.set(false);
    }

    /**
     * Messages are dropped while no listener is set on the session.
     */
    public final void sendMessage(DiagnosticMessage message) {
        DiagnosticListener handler = session.diagnosisListener;
        if (handler != null) {
            handler.onDiagnosticMessage(message);
        }
    }

    /**
     * Returns false without a package. The constructor receives mode and args, and input.mode is
     * then set to displayId before the dispatcher processes it.
     */
    public final boolean sendCommand(int displayId, int mode, String[] args) {
        if (session.packageInfo == null) {
            return false;
        }
        BaseProcessor.UserInput input = new BaseProcessor.UserInput(mode, args);
        input.mode = displayId;
        diagnosisDispatcher.process(input);
        return true;
    }

    /**
     * Each int becomes its decimal string, e.g. {3, 12} gives {"3", "12"}; a null or empty array
     * gives null args. Input is refused when no package is set.
     */
    public final boolean sendCommandArray(int mode, int[] intArray) {
        String[] args = null;
        if (intArray != null && intArray.length > 0) {
            args = new String[intArray.length];
            for (int i = 0; i < intArray.length; i++) {
                args[i] = String.valueOf(intArray[i]);
            }
        }
        if (session.packageInfo == null) {
            return false;
        }
        BaseProcessor.UserInput input = new BaseProcessor.UserInput(mode, args);
        diagnosisDispatcher.process(input);
        return true;
    }

    /**
     * Converts ints as sendCommandArray does, then hands displayId and mode to sendCommand.
     */
    public final boolean sendCommandWith(int displayId, int mode, int[] intArray) {
        String[] args = null;
        if (intArray != null && intArray.length > 0) {
            args = new String[intArray.length];
            for (int i = 0; i < intArray.length; i++) {
                args[i] = String.valueOf(intArray[i]);
            }
        }
        return sendCommand(displayId, mode, args);
    }

    /**
     * Records only while the dispatcher is active. The recorder is created once, named from the
     * package text and the current time in milliseconds under the CSV records path, e.g.
     * Demo_<millis>.csv, and later calls reuse it until stopCsvRecord clears it.
     */
    public final boolean startCsvRecord(String filename) {
        BaseProcessor processor = diagnosisDispatcher;
        if (processor != null && processor.isActive()) {
            BaseProcessor active = diagnosisDispatcher;
            if (active.isActive()) {
                if (active.session.csvRecorder == null) {
                    String name = active.session.packageInfo.getText() + "_" + System.currentTimeMillis() + ".csv";
                    active.session.csvRecorder = new CsvWriter(
                            RecordPaths.getCsvRecordsPath(AppContextHolder.getContext()) + "/" + name);
                }
                return active.session.csvRecorder.startAndReport();
            }
        }
        return false;
    }

    /**
     * Same lifecycle as startCsvRecord for a .cds recorder under the CDS records path; returns the
     * recorder's start result, or false while the dispatcher is not active.
     */
    public final boolean startCdsRecord() {
        BaseProcessor processor = diagnosisDispatcher;
        boolean started = false;
        if (processor != null && processor.isActive()) {
            BaseProcessor active = diagnosisDispatcher;
            if (active.isActive()) {
                if (active.session.cdsRecorder == null) {
                    String name = active.session.packageInfo.getText() + "_" + System.currentTimeMillis() + ".cds";
                    active.session.cdsRecorder = new DataSource(
                            RecordPaths.getCdsRecordsPath(active.session.context) + "/" + name);
                }
                started = active.session.cdsRecorder.start();
            }
        }
        return started;
    }


    /**
     * Returns the stopped file's path and clears the recorder so the next start creates a new
     * file; returns null while the dispatcher is not active.
     */
    public final String stopCsvRecord() {
        BaseProcessor processor = diagnosisDispatcher;
        String path = null;
        if (processor != null && processor.isActive()) {
            BaseProcessor active = diagnosisDispatcher;
            if (active.isActive()) {
                CsvWriter recorder = active.session.csvRecorder;
                path = recorder.filePath;
                recorder.stop();
                active.session.csvRecorder = null;
            }
        }
        return path;
    }

    /**
     * Stops and clears the CDS recorder while the dispatcher is active.
     */
    public final void stopCdsRecord() {
        BaseProcessor processor = diagnosisDispatcher;
        if (processor != null && processor.isActive()) {
            BaseProcessor active = diagnosisDispatcher;
            if (active.isActive()) {
                active.session.cdsRecorder.stop();
                active.session.cdsRecorder = null;
            }
        }
    }



    /**
     * Clears the client's package first so the next runPackage can send a run request, then stops
     * the dispatcher with 14 and reports the stopped package. The session reset runs once per run:
     * finished guards it, and runPackage or onChannelFailed set it back to false. Detection is
     * resumed in every case.
     */
    public final void onProcessStopped() {
        Log.d("DiagnosticRunner", "process engine stopped!");
        DiagnosticAppManager currentApp = appContext;
        currentApp.dummyClient.packageInfo = null;
        diagnosisDispatcher.stop(14);
        // Called before the reset below, so the dispatcher still receives the session's package
        // info.
        diagnosisDispatcher.onPackageStopped(session.packageInfo);
        if (!session.finished.get()) {
            session.finished.set(true);
            session.pendingCode = -1;
            ReferenceCounted buffer = session.buffer;
            if (buffer != null) {
                // release(refCnt()) drops every reference at once, for example a count of 3 goes
                // to 0. With a count of 0, the buffer reference is only dropped here.
                if (buffer.refCnt() > 0) {
                    ReferenceCounted current = session.buffer;
                    current.release(current.refCnt());
                }
                session.buffer = null;
            }
            session.reportFilePath = null;
            session.packageInfo = null;
            session.cdsRecorder = null;
            session.csvRecorder = null;
            session.pendingItems.clear();
            session.pendingLabel = null;
            session.deviceId = null;
            session.applicationId = null;
            session.processViewData = null;
            session.versionMessage = null;
            session.cdsMessage = null;
            session.dtcMessage = null;
            session.requestDispatcher = null;
            session.sessionState = null;
            session.taskState = null;
            session.clientSettings = null;
            session.errorInfo = null;
            session.startTime = 0L;
            session.parameter = null;
            session.serialNumber = null;
            session.culture = null;
        }
        appContext.vciConnector.resumeDetect();
    }

    /**
     * Makes a channel of the wanted kind current: type 1 or 8 when usbOnly, otherwise type 2.
     * Returns true at once when the current channel already has such a type and false when
     * detection lists no channels.
     */
    public final boolean ensureChannel(boolean usbOnly) {
        // Without a USB interface, one tty detection pass runs with detection briefly resumed, and
        // the method waits for it to finish; detection is left paused.
        if (!UsbDeviceManager.Holder.INSTANCE.hasUsbInterface()) {
            appContext.vciConnector.resumeDetect();
            appContext.vciConnector.detectTtyOnce();
            appContext.vciConnector.pauseDetect();
            appContext.vciConnector.waitForDetectingComplete();
        }
        List<Channel> channels = appContext.vciConnector.getActiveChannels();
        if (channels == null || channels.size() == 0) {
            return false;
        }
        Channel channel = null;
        if (usbOnly) {
            Channel current = vciManager.current;
            if (current != null) {
                int type = current.type;
                if (type == 1 || type == 8) {
                    return true;
                }
            }
            for (Channel i : channels) {
                if (i.type == 1 || i.type == 8) {
                    channel = i;
                    break;
                }
            }
            // With no listed USB channel, one USB connection attempt runs with detection resumed
            // for its duration, then detection is paused again.
            if (channel == null) {
                appContext.vciConnector.resumeDetect();
                channel = appContext.vciConnector.connectUsb(false);
                appContext.vciConnector.pauseDetect();
                appContext.vciConnector.waitForDetectingComplete();
            }
            if (channel != null) {
                ChannelSelector selector = vciManager;
                Channel oldChannel = selector.current;
                // The current channel is replaced only if it is not already of type 1 or 8, and
                // the old one is closed after the switch.
                if (oldChannel == null || oldChannel.type != 1 && oldChannel.type != 8) {
                    selector.switchChannel(channel, false);
                    if (oldChannel != null) {
                        oldChannel.close();
                    }
                }
                Channel activeChannel = vciManager.current;
                if (activeChannel != null) {
                    activeChannel.activate();
                    return true;
                }
            }
            return false;
        } else {
            Channel current = vciManager.current;
            if (current != null) {
                if (current.type == 2) {
                    return true;
                }
            }
            // Only a channel already listed with type 2 is used; no extra detection runs for it.
            for (Channel i : channels) {
                if (i.type == 2) {
                    channel = i;
                    break;
                }
            }
            if (channel != null) {
                vciManager.switchTo(channel);
                vciManager.current.activate();
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public final void onEvent() {
        throw null;
    }

}
