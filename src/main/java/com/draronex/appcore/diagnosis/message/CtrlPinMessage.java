package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * Data of the PIN control message: whether the front end shows its button.
 */
public class CtrlPinMessage implements Serializable {
    public boolean showBtn;
}
