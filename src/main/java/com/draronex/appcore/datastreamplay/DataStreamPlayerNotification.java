/*
 * Serializable value object that reports a data-stream player's status to whoever receives it. It
 * carries a state string, an error code and text, the frame count, the current frame index and the
 * frame's message. The START, STOP and FRAME constants are the only values defined for state, but
 * setState accepts any string. There is no logic; fields default to zero or null until set.
 */
package com.draronex.appcore.datastreamplay;

import com.draronex.appcore.diagnosis.message.CDSMessage;

import java.io.Serializable;

public class DataStreamPlayerNotification implements Serializable {
    private String state;
    public static final String STATE_START="START";
    public static final String STATE_STOP="STOP";
    public static final String STATE_FRAME="FRAME";
    private int errorCode;
    private String errorText;
    private int frameCount;
    private int currentFrameIndex;
    /**
     * Java serialization of a notification also serializes this reference, so it succeeds only
     * when the referenced CDSMessage is Serializable.
     */
    private CDSMessage frameData;

    public int getCurrentFrameIndex() {
        return currentFrameIndex;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public CDSMessage getFrameData() {
        return frameData;
    }

    public String getState() {
        return state;
    }

    public void setCurrentFrameIndex(int currentFrameIndex) {
        this.currentFrameIndex = currentFrameIndex;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setFrameData(CDSMessage frameData) {
        this.frameData = frameData;
    }

    public void setState(String state) {
        this.state = state;
    }
}
