/*
 * Holds one outgoing DAVM message whose content is raw bytes, and converts it to and from a
 * five-field comma-separated line: app id, type, code, content as hex, time. Instances are pooled
 * through a netty Recycler; parseFromJson takes one from the pool, and recycle clears it and
 * returns it. Times are parsed with the format shared from DAVMNotification, under its lock.
 */
package com.draronex.diagnostic.fwcom.servicedriver.davm;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.common.CommonUtils;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DAVMParameter implements Serializable {

    /**
     * The factory stores the pool handle on each new object so recycle can return it.
     */
    private static final Recycler<DAVMParameter> RECYCLER = new Recycler<DAVMParameter>() {
        @Override
        public DAVMParameter newObject(Handle<DAVMParameter> handle) {
            DAVMParameter result = new DAVMParameter();
            result.recyclerHandle = handle;
            return result;
        }
    };

    private String appId; // app id
    private int messageType;
    private int messageCode;
    private byte[] messageContent;
    private Date messageTime;
    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<DAVMParameter> recyclerHandle;

    public static DAVMParameter newInstance() {
        return RECYCLER.get();
    }

    public static DAVMParameter parseFromJson(final String json) {

        if (TextUtils.isEmpty(json))
            return null;

        final String[] params = json.split(",");
        // Any line that does not split into exactly five fields yields null.
        if (params == null || params.length != 5)
            return null;

        // The result is a pooled instance and can be handed back with recycle.
        DAVMParameter result = DAVMParameter.newInstance();
        result.appId = params[0];
        result.messageType = Integer.valueOf(params[1]);
        result.messageCode = Integer.valueOf(params[2]);

        // An empty content field maps to null rather than to an empty array.
        if (TextUtils.isEmpty(params[3]))
            result.messageContent = null;
        else
            result.messageContent = CommonUtils.hexToBytes(params[3]);

        Date now;
        // An empty or unparseable time is replaced by the current time.
        if (TextUtils.isEmpty(params[4]))
            now = new Date();
        else {
            try {
                SimpleDateFormat format = DAVMNotification.simpleDateFormat;
                synchronized (format) {
                    now = format.parse(params[4]);
                }
            } catch (ParseException e) {
                e.printStackTrace();
                now = new Date();
            }
        }

        result.setMessageTime(now);
        return result;
    }

    public String getAppId() {
        return appId;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public byte[] getMessageContent() {
        return messageContent;
    }

    public Date getMessageTime() {
        return messageTime;
    }

    public int getMessageType() {
        return messageType;
    }

    /**
     * After clearing, newInstance may hand this instance out again, so it must not be used
     * further.
     */
    public void recycle() {
        appId = null;
        messageType = 0;
        messageCode = 0;
        messageContent = null;
        messageTime = null;
        if (recyclerHandle != null)
            recyclerHandle.recycle(this);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }

    public void setMessageContent(byte[] messageContent) {
        this.messageContent = messageContent;
    }

    public void setMessageTime(Date messageTime) {
        this.messageTime = messageTime;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    @NonNull
    @Override
    public String toString() {
        // Null or empty content and a null time become empty fields, so there are still four
        // commas; for example, appId "a", type 1 and code 2 start the line as "a,1,2,".
        return String.format(Locale.ENGLISH, "%s,%d,%d,%s,%s",
                appId,
                messageType,
                messageCode,
                messageContent == null || messageContent.length == 0 ? "" :
                        CommonUtils.toHexString(messageContent),
                messageTime == null ? "" : CommonUtils.formatDate(messageTime, "yyyy-MM-dd HH:mm:ss")
        );
    }
}
