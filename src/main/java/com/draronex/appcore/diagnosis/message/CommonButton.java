package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * A button as the newer screens send it: its text and a state byte.
 */
public class CommonButton implements Serializable {
    public String text;
    public int state;
}
