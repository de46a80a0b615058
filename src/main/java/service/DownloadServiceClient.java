package service;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.common.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import serviceclient.NotificationConverter;
import serviceclient.ServiceClient;
import serviceclient.ServiceClientCallback;

public final class DownloadServiceClient extends ServiceClient<DownloadParameter, DownloadNotification> {
    public static final NotificationConverter parser = new NotificationConverter() {

        @Override
        public final ServiceInvokeNotification convertFromJSON(String str) {
            return JSON.parseObject(str, DownloadNotification.class);
        }
    };

    public DownloadServiceClient(Context context, ServiceClientCallback callback) {
        super(context, "draronex.service.action.DOWNLOAD", callback, parser);
        setName("DownloadServiceClient");
    }

    public final boolean download(DownloadParameter downloadParameter) {
        if (!downloadParameter.isValid()) {
            return false;
        }
        return call("draronex.download.download", downloadParameter.toJson(), "");
    }
}
