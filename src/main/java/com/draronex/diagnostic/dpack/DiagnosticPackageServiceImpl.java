/*
 * Serves client calls for diagnostic packages: doInvoke dispatches on the service name to install,
 * uninstall, package lookup, run and stop bookkeeping, culture change and menu-tree building.
 * Every instance shares one process-wide PackageInstaller and registers itself as that installer's
 * listener. Install and uninstall results therefore come back later through the two completion
 * callbacks. Each request's client id, service name and invoke id travel through the installer as
 * a JSON user-state string, which the callbacks parse to route the notification to the session
 * that asked. Tree requests run on a two-thread executor through one reusable runner guarded by an
 * atomic flag.
 */
package com.draronex.diagnostic.dpack;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.diagnostic.common.ClientSession;
import com.draronex.diagnostic.common.ClientSessionRegistry;
import com.draronex.diagnostic.common.DateFormats;
import com.draronex.diagnostic.common.HandlerFactory;
import com.draronex.diagnostic.common.ServiceClientFactory;
import com.draronex.diagnostic.common.ServiceImplBase;
import com.draronex.diagnostic.common.WorkerMachine;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;

import app.profile.PackageInstaller;
import app.packageservice.PackageListener;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class DiagnosticPackageServiceImpl extends ServiceImplBase implements PackageListener {

    private static final String TAG = "DiagPackServiceImpl";

    public final static String SERVICE_API_INSTALL = "draronex.dpack.install";
    public final static String SERVICE_API_UNINSTALL = "draronex.dpack.uninstall";
    public final static String SERVICE_API_RUN = "draronex.dpack.run";
    public final static String SERVICE_API_STOP = "draronex.dpack.stop";
    public final static String SERVICE_API_GET_PACKAGE = "draronex.dpack.getpackage";
    public final static String SERVICE_API_SET_CULTURE = "draronex.dpack.setculture";
    public final static String SERVICE_API_GET_PACKAGE_TREE = "draronex.dpack.getpackagetree";

    private Context context;
    private PackageInstaller diagnosticPackageInstaller;
    private String culture;
    private PackageTreeRunner packageTreeRunner;
    private EventExecutorGroup executors;

    /**
     * The culture is the starting value for this impl and for the shared installer's package code.
     */
    public DiagnosticPackageServiceImpl(Context context, String culture, ClientSessionRegistry clientSessionRegistry, ServiceClientFactory serviceClientFactory, HandlerFactory handlerFactory) {
        super(clientSessionRegistry, serviceClientFactory, handlerFactory);
        this.context = context;
        this.culture = culture;
        // Shared installer instance: create it once, otherwise just update its culture
        PackageInstaller installer;
        // Locking on the class object makes the check-and-create atomic across impls. When the
        // installer already exists, its package code is overwritten with this culture, and that
        // affects every impl sharing it.
        synchronized (PackageInstaller.class){
            PackageInstaller current = PackageInstaller.instance;
            if( current == null ){
                PackageInstaller.instance = new PackageInstaller(context, culture);
            }else{
                current.setPackageCode(culture);
            }
            installer = PackageInstaller.instance;
        }
        this.diagnosticPackageInstaller = installer;

        // The installer's monitor guards its listener list, and the contains check keeps this impl
        // from being added twice.
        synchronized (this.diagnosticPackageInstaller){
            if( ! this.diagnosticPackageInstaller.listeners.contains(this) ){
                this.diagnosticPackageInstaller.listeners.add(this);
            }
        }

        // One runner is reused for every tree request from this impl.
        this.packageTreeRunner = new PackageTreeRunner(this.diagnosticPackageInstaller);
        // Two worker threads, but only the tree runner is submitted to them in this class.
        this.executors = new DefaultEventExecutorGroup(2);
    }

    public PackageInstaller getPackageInstaller(){
        return this.diagnosticPackageInstaller;
    }

    @Override
    public void onRegistered(ClientSession clientSession) {
        clientSession.data = this;

    }

    @Override
    public void onUnregister(ClientSession clientSession) {

    }

    @Override
    public boolean doInvoke(ClientSession clientSession, String serviceName, String data, String invokeId) {
        switch (serviceName){
            case SERVICE_API_INSTALL:{
                // Data is "packageId,packageCode,flag[,encodedPackageInfo]", and only a flag of
                // "1" forces an upgrade; for example "p1,en-US,1,eyJh" gives forceUpgrade true.
                // Base64 text contains no commas, so the package info stays one segment. Fewer
                // than three segments throws here, outside any catch.
                String[] segments = data.split(",");
                return this.install(clientSession,
                        serviceName,
                        segments[0],
                        segments[1],
                        segments[2].equals("1"),
                        invokeId,
                        (segments.length > 3) ? segments[3] : null);
            }
            case SERVICE_API_UNINSTALL:{
                return this.uninstall(clientSession, serviceName, data, invokeId);
            }
            case SERVICE_API_GET_PACKAGE:{
                return this.getPackageInfo(clientSession, serviceName, data, invokeId);
            }
            case SERVICE_API_RUN:{
                // Data is "packageId,time", where time is in yyyy-MM-dd HH:mm:ss form; the time
                // contains a space but no comma, so splitting stays safe.
                String[] segments = data.split(",");
                return this.run(segments[0], segments[1]);
            }
            case SERVICE_API_STOP:{
                return this.stop(data);
            }
            case SERVICE_API_SET_CULTURE:{
                return this.setCulture(data);
            }
            case SERVICE_API_GET_PACKAGE_TREE:{
                return this.getPackageTree(clientSession, serviceName, invokeId);
            }
        }
        return false;
    }

    @Override
    public void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments eventArguments) {
        // The user state was built by install, so parsing it recovers the requester. Clearing it
        // on the arguments keeps that routing string out of the notification that carries them.
        InstallerUserState userState = InstallerUserState.fromString(eventArguments.getUserState());
        eventArguments.setUserState(null);
        DiagnosticPackageServiceNotification notification = DiagnosticPackageServiceNotification.newInstance();
        notification.setEventArguments(eventArguments);
        notification.setPackageInfo(null);
        notification.setTree(null);
        notification.setCanceled(false);
        notification.setClientId(userState.getClientId());
        notification.setErrorCode(eventArguments.getErrorCode());
        notification.setErrorText(eventArguments.getErrorText());
        // Only positive codes count as errors: 0 gives false, 3 gives true, and a negative code
        // also gives false.
        notification.setHasError(eventArguments.getErrorCode() > 0);
        notification.setServiceName(userState.getServiceName());
        notification.setInvokeId(userState.getInvokeId());

        // The session is found by the client id captured when the request was made, not by whoever
        // is registered now.
        ClientSession clientSession = (ClientSession)this.getClientContainer().get(userState.getClientId());
        clientSession.sender.send(notification);
    }

    @Override
    public void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments eventArguments) {
        // Mirrors the install callback. Uninstall user state carries no remote package info.
        InstallerUserState userState = InstallerUserState.fromString(eventArguments.getUserState());
        eventArguments.setUserState(null);
        DiagnosticPackageServiceNotification notification = DiagnosticPackageServiceNotification.newInstance();
        notification.setEventArguments(eventArguments);
        notification.setPackageInfo(null);
        notification.setTree(null);
        notification.setCanceled(false);
        notification.setClientId(userState.getClientId());
        notification.setErrorCode(eventArguments.getErrorCode());
        notification.setErrorText(eventArguments.getErrorText());
        notification.setHasError(eventArguments.getErrorCode() > 0);
        notification.setServiceName(userState.getServiceName());
        notification.setInvokeId(userState.getInvokeId());

        ClientSession clientSession = (ClientSession)this.getClientContainer().get(userState.getClientId());
        clientSession.sender.send(notification);
    }

    /**
     * Returns false for an empty package id or when building the state or starting the install
     * throws. Otherwise it returns the installer's immediate result, and the final outcome reaches
     * the client through onPackageInstallCompleted.
     */
    public boolean install(ClientSession clientSession,
                           String serviceName,
                           String packageId,
                           String packageCode,
                           boolean forceUpgrade,
                           String invokeId,
                           String encodedPackageInfo){
        if( TextUtils.isEmpty(packageId) ){
            return false;
        }
        try{
            // Any encoded package info is decoded into the state here, so bad Base64 or JSON ends
            // in the catch and a false return.
            String userState = InstallerUserState.build(serviceName,
                    clientSession.id,
                    invokeId,
                    encodedPackageInfo).toString();
            return this.diagnosticPackageInstaller.installPackage(packageId, packageCode, userState, forceUpgrade);
        }catch (Exception exp){
            exp.printStackTrace();
        }
        return false;
    }

    /**
     * The uninstall is queued on the installer's handler rather than run inline, so true only
     * means the message was posted. Completion is reported through onPackageUninstallCompleted
     * using the user state put in the bundle.
     */
    public boolean uninstall(ClientSession clientSession, String serviceName, String packageId, String invokeId){
        boolean result = false;
        if( TextUtils.isEmpty(packageId) ){
            return false;
        }
        WorkerMachine installer;
        Message message;
        try{
            String userState = InstallerUserState.build(serviceName,
                    clientSession.id,
                    invokeId,
                    null).toString();
            installer = this.diagnosticPackageInstaller;
            if( TextUtils.isEmpty(packageId) ){
                return result;
            }
            // Uninstall request (what = 1) handled on the installer's handler
            message = Message.obtain();
            message.what = 1;
            Bundle bundle = new Bundle();
            bundle.putString("appId", packageId);
            bundle.putString("userData", userState);
            message.setData(bundle);
        }catch (Exception exp){
            exp.printStackTrace();
            return false;
        }
        try{
            // Send failures are swallowed and leave result false.
            installer.getHandler().sendMessage(message);
            result = true;
        }catch (Exception exp){
        }
        return result;
    }

    /**
     * Replies at once on the caller's session, tagged with its service name and invoke id. The
     * package info is whatever the repository returns, while run and stop treat a null from the
     * same lookup as not found.
     */
    private boolean getPackageInfo(ClientSession clientSession, String serviceName, String packageId, String invokeId){
        try{
            DiagnosticPackageInfo packageInfo = this.diagnosticPackageInstaller.packageRepository.findPackageForCulture(packageId);
            DiagnosticPackageServiceNotification notification = DiagnosticPackageServiceNotification.newInstance();
            notification.setEventArguments(null);
            notification.setPackageInfo(packageInfo);
            notification.setTree(null);
            notification.setCanceled(false);
            notification.setClientId(clientSession.id);
            notification.setErrorCode(0);
            notification.setErrorText(null);
            notification.setHasError(false);
            notification.setServiceName(serviceName);
            notification.setInvokeId(invokeId);
            clientSession.sender.send(notification);
            return true;
        }catch (Exception exp){
            exp.printStackTrace();
        }
        return false;
    }

    /**
     * Records a launch: it sets the last launch time, adds one to the launch count (4 becomes 5)
     * and marks the package running. An unknown package or an unparsable time returns false. A bad
     * time fails before any field is changed.
     */
    private boolean  run(String packageId, String time){
        try{
            DiagnosticPackageInfo packageInfo = this.diagnosticPackageInstaller.packageRepository.findPackageForCulture(packageId);
            if( packageInfo != null ){
                SimpleDateFormat formatter = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss");
                Date val = formatter.parse(time);
                packageInfo.setLastLaunchTime(val);
                packageInfo.setLaunchedTimes(packageInfo.getLaunchedTimes()+1);
                packageInfo.setRunning(true);
                return this.diagnosticPackageInstaller.packageRepository.updatePackage(packageInfo, false);
            }
        }catch (Exception exp){
            exp.printStackTrace();
        }
        return false;
    }

    /**
     * Clears only the running flag. The launch count and last launch time are left as run set
     * them.
     */
    private boolean stop(String packageId){
        try{
            DiagnosticPackageInfo packageInfo = this.diagnosticPackageInstaller.packageRepository.findPackageForCulture(packageId);
            if( packageInfo != null ){
                packageInfo.setRunning(false);
                return this.diagnosticPackageInstaller.packageRepository.updatePackage(packageInfo, false);
            }
        }catch (Exception exp){
            exp.printStackTrace();
        }
        return false;
    }

    /**
     * An empty culture, or one equal to the current value, is a no-op that still returns true. A
     * change updates both this impl and the shared installer, and later tree requests use the new
     * value.
     */
    private boolean setCulture(String culture){
        try{
            if( ! TextUtils.isEmpty(culture) && ! culture.equals(this.culture)){
                this.culture = culture;
                this.diagnosticPackageInstaller.setPackageCode(this.culture);
            }
            return true;
        }catch (Exception exp){
            exp.printStackTrace();
        }
        return false;
    }

    private boolean getPackageTree(ClientSession clientSession, String serviceName, String invokeId){
        // While a tree is queued or being built, further requests return true without queueing.
        // Those sessions get no reply for that invoke id.
        if (! this.packageTreeRunner.running.compareAndSet(false, true)){
            return true;
        }
        // These fields are written after the flag is claimed and before submit, so only the
        // request that won the flag sets them.
        this.packageTreeRunner.client = clientSession;
        // The current culture, not a package id, is what createMenu receives.
        this.packageTreeRunner.packageId = this.culture;
        this.packageTreeRunner.invokeId = invokeId;
        this.packageTreeRunner.serviceName = serviceName;
        executors.submit(this.packageTreeRunner);
        return true;
    }

    /**
     * Holds the parameters of the one tree request in flight in its public fields, and sends the
     * built menu tree back to the requesting session. The running flag marks it claimed from
     * getPackageTree until run finishes.
     */
    public final class PackageTreeRunner implements Runnable{

        public PackageInstaller diagnosticPackageInstaller;
        public AtomicBoolean running = new AtomicBoolean(false);

        public ClientSession client;
        public String serviceName;
        public String invokeId;
        public String packageId;

        public PackageTreeRunner(PackageInstaller diagnosticPackageInstaller){
            this.diagnosticPackageInstaller = diagnosticPackageInstaller;
        }

        @Override
        public final void run() {
            // Runs only after getPackageTree has claimed the runner for this request.
            if( ! this.running.get() ){
                return;
            }
            this.running.set(true);
            try{
                DiagnosticPackageMenuNode tree = this.diagnosticPackageInstaller.packageRepository.createMenu(this.packageId);
                DiagnosticPackageServiceNotification notification = DiagnosticPackageServiceNotification.newInstance();
                notification.setEventArguments(null);
                notification.setPackageInfo(null);
                notification.setTree(tree);
                notification.setCanceled(false);
                notification.setClientId(this.client.id);
                notification.setErrorCode(0);
                notification.setErrorText(null);
                notification.setHasError(false);
                notification.setServiceName(this.serviceName);
                notification.setInvokeId(this.invokeId);
                // Failures while building or sending are printed and produce no reply.
                this.client.sender.send(notification);
            }catch (Exception exp){
                exp.printStackTrace();
            }
            // Reset after the try, so the runner is released even when building fails and the next
            // request can queue.
            this.running.set(false);
        }
    }

}
