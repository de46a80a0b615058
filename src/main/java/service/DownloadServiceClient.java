/*
 * Client for a download service reached through the action string: it sends download requests as
 * JSON and turns each JSON notification back into a DownloadNotification through the shared
 * parser.
 */
package service;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.common.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import service.client.ResultConverter;
import service.client.ServiceClientBase;
import service.client.ServiceClientListener;

public final class DownloadServiceClient extends ServiceClientBase<DownloadParameter, DownloadNotification> {
    /**
     * Stateless and shared by all instances; each notification string is parsed with fastjson into
     * a DownloadNotification.
     */
    public static final ResultConverter parser = new ResultConverter() {

        @Override
        public final ServiceInvokeNotification convertFromJSON(String json) {
            return JSON.parseObject(json, DownloadNotification.class);
        }
    };

    public DownloadServiceClient(Context context, ServiceClientListener callback) {
        super(context, "draronex.service.action.DOWNLOAD", callback, parser);
        setName("DownloadServiceClient");
    }

    public final boolean download(DownloadParameter downloadParameter) {
        // Invalid parameters are rejected locally without contacting the service.
        if (!downloadParameter.isValid()) {
            return false;
        }
        // Returns call's result for the method name, the parameter's JSON and an empty third
        // argument.
        return call("draronex.download.download", downloadParameter.toJson(), "");
    }
}
