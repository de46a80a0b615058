/*
 * Base for notifications about one service invocation: client id, service name, invoke id, cancel
 * and error flags, error code and text. The fields round-trip through a seven-part string joined
 * by ";@;" using toCustomizedString and fromCustomizedString, or go out as JSON through fastjson.
 * recycle resets every field and then calls the subclass hook onRecycle.
 */
package com.draronex.diagnostic.common;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Locale;

public abstract class ServiceInvokeNotification implements Serializable {
    public static final String CUSTOMIZED_SPLIT_STRING = ";@;";
    private boolean canceled;
    private long clientId;
    private int errorCode;
    private String errorText;
    private boolean hasError;
    private String invokeId;
    private String serviceName;

    /**
     * Expects the string already split on ";@;", reads parts 0 to 6 into the notification and
     * returns 7, the number of parts it consumed. Only "1" counts as true, and non-numeric ids or
     * codes throw NumberFormatException.
     */
    public static int fromCustomizedString(String[] parts, ServiceInvokeNotification notification) {
        notification.clientId = Long.valueOf(parts[0]);
        notification.serviceName = parts[1];
        notification.invokeId = parts[2];
        notification.canceled = parts[3].equals("1");
        notification.hasError = parts[4].equals("1");
        notification.errorCode = Integer.valueOf(parts[5]);
        notification.errorText = parts[6];
        return 7;
    }

    public long getClientId() {
        return this.clientId;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorText() {
        return this.errorText;
    }

    public String getInvokeId() {
        return this.invokeId;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public boolean isCanceled() {
        return this.canceled;
    }

    public boolean isHasError() {
        return this.hasError;
    }

    public abstract void onRecycle();

    public void recycle() {
        // The client id resets to -1, not 0, while the error code resets to 0.
        this.clientId = -1L;
        this.serviceName = null;
        this.invokeId = null;
        this.canceled = false;
        this.hasError = false;
        this.errorCode = 0;
        this.errorText = null;
        onRecycle();
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public void setInvokeId(String invokeId) {
        this.invokeId = invokeId;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String toCustomizedString() {
        // Booleans are written as "1" or "0" to match the parser. A null service name, invoke id
        // or error text is written as the text "null" and is read back as that string.
        return String.format(Locale.ENGLISH, "%s;@;%s;@;%s;@;%s;@;%s;@;%s;@;%s", new Object[]{Long.valueOf(this.clientId), this.serviceName, this.invokeId, this.canceled ? "1" : "0", this.hasError ? "1" : "0", Integer.valueOf(this.errorCode), this.errorText});
    }

    public String toJson() {
        return JSON.toJSONString(this);
    }

    @Override
    @NonNull
    public String toString() {
        return toJson();
    }
}
