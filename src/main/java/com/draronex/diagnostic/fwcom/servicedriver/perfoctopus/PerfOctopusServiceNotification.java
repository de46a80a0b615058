/*
 * Pooled notification reporting whether a collection succeeded, obtained with newInstance from a
 * Netty Recycler and handed back through onRecycle. parseJson builds a fresh instance from JSON;
 * that instance has no pool handle, so recycling it only resets the flag.
 */
package com.draronex.diagnostic.fwcom.servicedriver.perfoctopus;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.common.ServiceInvokeNotification;

import io.netty.util.Recycler;

public class PerfOctopusServiceNotification extends ServiceInvokeNotification {

    private static final Recycler<PerfOctopusServiceNotification> RECYCLER = new Recycler<PerfOctopusServiceNotification>() {
        @Override
        protected final PerfOctopusServiceNotification newObject(final Handle<PerfOctopusServiceNotification> handle) {
            final PerfOctopusServiceNotification notification = new PerfOctopusServiceNotification();
            notification.recyclerHandle = handle;
            return notification;
        }
    };

    public static PerfOctopusServiceNotification newInstance() {
        return RECYCLER.get();
    }

    public static PerfOctopusServiceNotification parseJson(final String json) {
        return JSON.parseObject(json, PerfOctopusServiceNotification.class);
    }

    /**
     * Kept out of JSON so the pool handle is neither written nor filled from parsed text.
     */
    @JSONField(deserialize = false, serialize = false)
    private Recycler.Handle<PerfOctopusServiceNotification> recyclerHandle;

    private boolean isCollectOK;

    public boolean isCollectOK() {
        return this.isCollectOK;
    }

    @Override
    public void onRecycle() {
        this.isCollectOK = false;
        if (this.recyclerHandle != null) {
            this.recyclerHandle.recycle(this);
        }
    }

    public void setCollectOK(final boolean isCollectOK) {
        this.isCollectOK = isCollectOK;
    }

}
