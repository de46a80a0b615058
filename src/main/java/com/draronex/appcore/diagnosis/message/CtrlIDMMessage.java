package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * Data of the IDM control message: the package name and its IDM value.
 */
public class CtrlIDMMessage implements Serializable {
    public String packName;
    public long idm;
}
