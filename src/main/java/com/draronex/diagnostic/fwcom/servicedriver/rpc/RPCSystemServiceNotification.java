/*
 * Pooled notification carrying Base64 text, which RPCSystemServiceImpl.DataSender fills with RPC
 * output and sends to a client. newInstance takes an object from the Netty Recycler, and onRecycle
 * clears the payload and returns it to the pool.
 */
package com.draronex.diagnostic.fwcom.servicedriver.rpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.common.ServiceInvokeNotification;

import io.netty.util.Recycler;

public class RPCSystemServiceNotification extends ServiceInvokeNotification {

    private static final Recycler<RPCSystemServiceNotification> RECYCLER = new Recycler<RPCSystemServiceNotification>(){
        @Override
        protected final RPCSystemServiceNotification newObject(final Handle<RPCSystemServiceNotification> handle) {
            final RPCSystemServiceNotification notification = new RPCSystemServiceNotification();
            notification.recyclerHandle = handle;
            return notification;
        }
    };

    public static RPCSystemServiceNotification newInstance() {
        return RECYCLER.get();
    }

    public static RPCSystemServiceNotification parseJson(final String json) {
        return JSON.parseObject(json, RPCSystemServiceNotification.class);
    }

    /**
     * Excluded from JSON so the pool handle never travels with the payload.
     */
    @JSONField(deserialize = false, serialize = false)
    private Recycler.Handle<RPCSystemServiceNotification> recyclerHandle;

    private String base64Data;

    public String getBase64Data() {
        return base64Data;
    }

    @Override
    public void onRecycle() {
        // Only base64Data is cleared here, so the caller must set every inherited field again
        // after newInstance.
        this.base64Data = null;
        if (this.recyclerHandle != null) {
            this.recyclerHandle.recycle(this);
        }
    }

    public void setBase64Data(String base64Data) {
        this.base64Data = base64Data;
    }
}
