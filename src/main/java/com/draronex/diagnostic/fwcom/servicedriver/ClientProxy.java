/*
 * Receives notification strings through the IClientInterface binder stub, turns each into a typed
 * notification with the supplied converter and hands it to the supplied callback; strings with a
 * compression prefix are unpacked first.
 */
package com.draronex.diagnostic.fwcom.servicedriver;

import android.text.TextUtils;
import android.util.Base64;

import com.draronex.diagnostic.common.IClientInterface;
import com.draronex.diagnostic.common.ServiceInvokeNotification;

import app.archive.BlobCodec;

import service.client.ServiceCallback;
import service.client.ResultConverter;

public class ClientProxy<TData extends ServiceInvokeNotification>
        extends IClientInterface.Stub {

    public ServiceCallback<TData> receiver;
    public ResultConverter<TData> converter;

    public ClientProxy(ServiceCallback<TData> receiver,
                       ResultConverter<TData> converter) {
        this.receiver = receiver;
        this.converter = converter;
    }

    @Override
    public void serviceNotify(String json) {
        // With either collaborator missing, the notification is dropped silently.
        if (receiver != null && converter != null) {
            try {
                // The prefix is eight characters, so substring(8) leaves only the Base64 text,
                // which is decoded and decompressed back into the plain string.
                if (!TextUtils.isEmpty(json) && json.startsWith("B64-ZIP:")) {
                    String newJson = json.substring(8);
                    byte[] stringAsBytes = Base64.decode(newJson, Base64.NO_PADDING);
                    json = BlobCodec.decompressToString(stringAsBytes);
                }

                TData notification = converter.convertFromJSON(json);
                receiver.serviceNotify(notification);
            } catch (Exception ex) {
                // Any decode or conversion failure is printed and swallowed, and the callback is
                // not invoked.
                ex.printStackTrace();
            }
        }
    }
}
