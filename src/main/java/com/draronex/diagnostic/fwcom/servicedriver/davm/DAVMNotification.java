/*
 * Carries one message from the DAVM service (app id, type, code, text and time) and converts it to
 * and from a ';@;'-delimited text that follows the base notification fields. Instances come either
 * from a netty Recycler pool through newInstance, which onRecycle clears and returns, or from
 * plain construction in fromCustomizedString and parseFromJson, which have no pool handle.
 */
package com.draronex.diagnostic.fwcom.servicedriver.davm;

import android.text.TextUtils;


import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.common.ServiceInvokeNotification;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.DateFormats;

import io.netty.util.Recycler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DAVMNotification extends ServiceInvokeNotification {

    /**
     * The pool factory stores the handle on each new object so onRecycle can give it back.
     */
    private static final Recycler<DAVMNotification> RECYCLER = new Recycler<DAVMNotification>() {
        @Override
        public DAVMNotification newObject(Handle<DAVMNotification> handle) {
            DAVMNotification result = new DAVMNotification();
            result.recyclerHandle = handle;
            return result;
        }
    };

    /**
     * SimpleDateFormat is not thread-safe, so each parse in this class and in DAVMParameter locks
     * on this shared instance.
     */
    public static SimpleDateFormat simpleDateFormat = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss");

    private String appId; // app id
    private int messageType;
    private int messageCode;
    private String messageContent;
    private Date messageTime;
    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<DAVMNotification> recyclerHandle;

    @Override
    public String toCustomizedString() {
        String base = super.toCustomizedString();
        if (TextUtils.isEmpty(base))
            return null;

        // Fields follow the base text in the order appId, type, code, content, time, each joined
        // by ';@;'; an empty base yields null instead of partial output.
        return new StringBuilder(base).append(";@;").append(
                String.format(Locale.ENGLISH, "%s;@;%s;@;%s;@;%s;@;%s",
                        appId, messageType, messageCode, messageContent,
                        CommonUtils.formatDate(messageTime, "yyyy-MM-dd HH:mm:ss"))).toString();
    }

    public static DAVMNotification fromCustomizedString(final String text) {
        if (TextUtils.isEmpty(text))
            return null;

        String[] fields = text.split(";@;");

        DAVMNotification result = new DAVMNotification();
        // The inherited overload fills the base fields from the leading entries and returns the
        // position where this class's fields begin.
        int index = fromCustomizedString(fields, result);

        result.appId = fields[index++];
        // A non-numeric type or code throws NumberFormatException out of this method.
        result.messageType = Integer.valueOf(fields[index++]);
        result.messageCode = Integer.valueOf(fields[index++]);
        result.messageContent = fields[index++];

        try {
            SimpleDateFormat format = simpleDateFormat;
            synchronized (format) {
                result.messageTime = format.parse(fields[index++]);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable time falls back to the current time instead of failing the whole
            // message.
            result.messageTime = new Date();
        }

        return result;
    }

    public static DAVMNotification newInstance() {
        return RECYCLER.get();
    }

    public static DAVMNotification parseFromJson(final String json) {
        return JSON.parseObject(json, DAVMNotification.class);
    }

    public String getAppId() {
        return appId;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public Date getMessageTime() {
        return messageTime;
    }

    public int getMessageType() {
        return messageType;
    }

    /**
     * Fields are reset before the object goes back to the pool, so a reused instance starts empty;
     * objects built with new have no handle and are only cleared.
     */
    @Override
    public void onRecycle() {
        appId = null;
        messageType = 0;
        messageCode = 0;
        messageContent = null;
        messageTime = null;
        if (recyclerHandle != null) {
            recyclerHandle.recycle(this);
        }
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public void setMessageTime(Date messageTime) {
        this.messageTime = messageTime;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    /**
     * Returns the delimited text, not JSON, which is the form DAVMServiceClient's converter
     * parses.
     */
    @Override
    public String toJson() {
        return toCustomizedString();
    }
}
