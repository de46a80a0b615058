/*
 * Client for the DAVM service: it binds through ServiceClientBase with the DAVM action and decodes
 * incoming notifications with a converter that reads DAVMNotification's delimited text. It tracks
 * one running diagnostic package: run sets it, send and stop refuse to act without it, and run
 * refuses while one is set. stop does not clear it, so clearPackageInfo must be called before
 * another run can succeed.
 */
package com.draronex.diagnostic.fwcom.servicedriver.davm;

import android.content.Context;
import android.text.TextUtils;


import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.util.Date;

import service.client.ServiceClientBase;
import service.client.ServiceClientListener;
import service.client.ResultConverter;

public class DAVMServiceClient extends ServiceClientBase<DAVMParameter, DAVMNotification> implements IDAVMServiceDriver<DAVMNotification> {

    private static final String TAG = "DAVMServiceClient";

    public static final String DEFAULT_NAME = TAG;

    /**
     * 中断VDI车型车速
     */
    public static final String CTRL_STOP_VDI_SPEED = "STOP_VDI_SPEED";
    /**
     * 开始记录低速数据
     */
    public static final String CTRL_START_LOW_LINK_DATA_LOG = "START_LOW_LINK_DATA_LOG";
    /**
     * 停止记录低速数据
     */
    public static final String CTRL_STOP_LOW_LINK_DATA_LOG = "STOP_LOW_LINK_DATA_LOG";
    /**
     * 获取诊断安装路径
     */
    public static final String CTRL_GET_DIAGNOSTIC_PATH = "GET_DIAGNOSTIC_PATH";
    /**
     * 使用选定密匙解锁
     */
    public static final String CTRL_UNLOCK_WITH_SELECTED_KEY = "UNLOCK_WITH_SELECTED_KEY";
    /**
     * CDS自激活解锁使用
     */
    public static final String CTRL_UNLOCK_USED_BY_CDS_ACT = "UNLOCK_USED_BY_CDS_ACT";
    /**
     * API names passed to the inherited call, each paired with a text argument and a profile.
     */
    public static final String SERVICE_API_RUN = "draronex.davm.run";
    public static final String SERVICE_API_SEND = "draronex.davm.send";
    public static final String SERVICE_API_STOP = "draronex.davm.stop";
    public static final String SERVICE_API_CTRL = "draronex.davm.ctrl";
    public static final String SERVICE_ACTION = "draronex.service.action.DAVM";
    /**
     * Shared by all instances, because decoding depends only on the incoming text.
     */
    private static final ResultConverter<DAVMNotification> converter = new ResultConverter<DAVMNotification>() {
        @Override
        public DAVMNotification convertFromJSON(final String json) {
            return DAVMNotification.fromCustomizedString(json);
        }
    };

    private DiagnosticPackageInfo runningPackage;

    public DAVMServiceClient(Context context, ServiceClientListener listener) {
        super(context, SERVICE_ACTION, listener, converter);
        setName(DEFAULT_NAME);
    }

    public void clearPackageInfo() {
        runningPackage = null;
    }

    @Override
    public DiagnosticPackageInfo getRunningPackage() {
        return runningPackage;
    }

    @Override
    public boolean run(DiagnosticPackageInfo pack) {
        return run(pack, "");
    }

    @Override
    public boolean run(DiagnosticPackageInfo pack, String profile) {
        if (pack == null)
            return false;
        // Only one package runs at a time; a second run fails until clearPackageInfo resets the
        // field.
        if (runningPackage != null)
            return false;


        // Recorded before the call and cleared again if the call returns false.
        runningPackage = pack;
        boolean ok = call(SERVICE_API_RUN, pack.toJSON(), profile);
        if (!ok)
            runningPackage = null;
        return ok;
    }

    @Override
    public boolean send(DAVMParameter parameter) {
        return send(parameter, "");
    }

    @Override
    public boolean send(DAVMParameter parameter, String profile) {
        if (parameter == null)
            return false;
        if (runningPackage == null)
            return false;

        // The caller's app id and time are overwritten with the running package's id and the
        // current time before the parameter is serialized with toString.
        parameter.setAppId(runningPackage.getApplicationId());
        parameter.setMessageTime(new Date());
        return call(SERVICE_API_SEND, parameter.toString(), profile);
    }

    @Override
    public boolean send(final String json) {
        return send(json, "");
    }

    @Override
    public boolean send(final String json, final String profile) {
        if (TextUtils.isEmpty(json))
            return false;
        if (runningPackage == null)
            return false;

        // Raw text is forwarded unchanged, unlike the DAVMParameter overload, which stamps the app
        // id and time.
        return call(SERVICE_API_SEND, json, profile);
    }

    @Override
    public boolean stop(final boolean releaseResources) {
        return stop(releaseResources, "");
    }

    @Override
    public boolean stop(final boolean releaseResources, final String profile) {
        if (runningPackage == null)
            return false;

        // Sends the app id plus 1 or 0 for the flag; for app id "a" and releaseResources true, the
        // argument is "a,1".
        String parameter = runningPackage.getApplicationId() + "," + (releaseResources ? 1 : 0);
        return call(SERVICE_API_STOP, parameter, profile);
    }

    @Override
    public boolean control(final String ctrlCode,
                           final String data) {
        if (TextUtils.isEmpty(ctrlCode))
            return false;

        // Missing data still leaves the trailing comma, so STOP_VDI_SPEED with null data becomes
        // "STOP_VDI_SPEED,"; unlike run, send and stop, this needs no running package and always
        // passes an empty profile.
        String action = new StringBuilder(ctrlCode).append(",").append(TextUtils.isEmpty(data) ? "" : data).toString();
        return call(SERVICE_API_CTRL, action, "");
    }
}
