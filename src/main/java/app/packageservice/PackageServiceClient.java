/*
 * IPC client for the diagnostic package service, bound through a fixed intent action string.
 * Replies arrive as JSON text, which CONVERTER parses into DiagnosticPackageServiceNotification
 * with fastjson. The connection and dispatch to the listener are handled by ServiceClientBase.
 */
package app.packageservice;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.common.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;

import service.client.ResultConverter;
import service.client.ServiceClientBase;
import service.client.ServiceClientListener;

/**
 * IPC客户端，连接服务端，处理服务端的反馈信息
 */
public final class PackageServiceClient extends ServiceClientBase<String, DiagnosticPackageServiceNotification> {

    /**
     * Shared stateless parser for every reply. Text that does not match the notification type
     * makes fastjson's parseObject throw.
     */
    public static final ResultConverter CONVERTER = new ResultConverter() {
        @Override
        public final ServiceInvokeNotification convertFromJSON(String text) {
            return JSON.parseObject(text, DiagnosticPackageServiceNotification.class);
        }
    };

    public PackageServiceClient(Context owner, ServiceClientListener listener){
        super(owner, "draronex.service.action.DIAGNOSTIC_PACKAGE", listener, CONVERTER);
        // The checked literal is never empty, so the name is always "PackageManager".
        setName(TextUtils.isEmpty("PackageManager") ? "DownloadServiceClient" : "PackageManager");
    }

}
