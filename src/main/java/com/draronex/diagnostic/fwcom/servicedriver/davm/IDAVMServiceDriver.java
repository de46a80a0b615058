/*
 * Contract for a DAVM driver that is also the callback for its own typed notifications: connect,
 * run one diagnostic package, send messages to it, stop it, issue control codes and disconnect,
 * with overloads that take a profile.
 */
package com.draronex.diagnostic.fwcom.servicedriver.davm;

import com.draronex.diagnostic.common.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import service.client.ServiceCallback;

public interface IDAVMServiceDriver<TData extends ServiceInvokeNotification> extends ServiceCallback<TData> {

    @Override
    long getId();

    String getName();

    @Override
    String getNotifyAction();

    DiagnosticPackageInfo getRunningPackage();

    boolean connect();

    boolean run(DiagnosticPackageInfo pack);

    boolean run(DiagnosticPackageInfo pack, String profile);

    boolean send(DAVMParameter parameter);

    boolean send(DAVMParameter parameter, String profile);

    boolean send(String messageContent);

    boolean send(String messageContent, String profile);

    @Override
    void serviceNotify(TData data);

    /**
     * DAVMServiceClient's implementation names this flag releaseResources and encodes true as 1.
     */
    boolean stop(boolean withoutRelease);

    boolean stop(boolean withoutRelease, String profile);

    void disconnect();

    boolean control(String ctrlCode, String data);
}
