package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * A PT_CTRL notice for the front end: the control message type and its data (CtrlPinMessage or
 * CtrlIDMMessage).
 */
public class CtrlMessage implements Serializable {
    public int msgType;
    public Object data;
}
