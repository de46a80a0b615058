/*
 * Pooled notification carrying an app id, message code and type, content and a timestamp, handed
 * out and taken back by a Netty Recycler. newInstance takes a free object from RECYCLER, whose
 * factory stores each new object's handle so that onRecycle can clear the fields and push the same
 * object back into the pool. parseFromJson parses JSON into a DAVMNotification, not into this
 * class, and toJson delegates to toCustomizedString from the base class.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.common.DateFormats;
import com.draronex.diagnostic.common.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;

import io.netty.util.Recycler;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DummyDAVMNotification extends ServiceInvokeNotification {

    /**
     * The factory runs only when the pool has no free object; each new instance keeps its own
     * handle so it can later return itself.
     */
    private static final Recycler<DummyDAVMNotification> RECYCLER = new Recycler<DummyDAVMNotification>(){
        @Override
        protected final DummyDAVMNotification newObject(final Handle<DummyDAVMNotification> handle) {
            final DummyDAVMNotification notification = new DummyDAVMNotification();
            notification.recyclerHandle = handle;
            return notification;
        }
    };

    public static DummyDAVMNotification newInstance() {
        return RECYCLER.get();
    }

    public static SimpleDateFormat simpleDateFormat = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss");

    public static DAVMNotification parseFromJson(final String json) {
        return JSON.parseObject(json, DAVMNotification.class);
    }

    private String appId;
    private int messageCode;
    private Object messageContent;
    /**
     * Excluded from JSON in both directions, so the pool handle never shows up in serialized
     * output and is never set from parsed input.
     */
    @JSONField(deserialize = false, serialize = false)
    private Recycler.Handle<DummyDAVMNotification> recyclerHandle;
    private Date messageTime;

    private int messageType;

    public String getAppId() {
        return this.appId;
    }

    public int getMessageCode() {
        return this.messageCode;
    }

    public Object getMessageContent() {
        return this.messageContent;
    }

    public Date getMessageTime() {
        return this.messageTime;
    }

    public int getMessageType() {
        return this.messageType;
    }

    @Override
    public void onRecycle() {
        this.appId = null;
        this.messageType = 0;
        this.messageCode = 0;
        this.messageContent = null;
        this.messageTime = null;
        Recycler.Handle<DummyDAVMNotification> handle = this.recyclerHandle;
        if (handle != null) {
            handle.recycle(this);
        }
    }

    public void setAppId(final String appId) {
        this.appId = appId;
    }

    public void setMessageCode(final int messageCode) {
        this.messageCode = messageCode;
    }

    public void setMessageContent(final Object messageContent) {
        this.messageContent = messageContent;
    }

    public void setMessageTime(final Date messageTime) {
        this.messageTime = messageTime;
    }

    public void setMessageType(final int messageType) {
        this.messageType = messageType;
    }

    @Override
    public String toJson() {
        return toCustomizedString();
    }
}
