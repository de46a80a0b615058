package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * ADAS calibration screen (code 30): a titled text with pictures and buttons.
 */
public class AdasMessage implements Serializable {
    public static class PictureInfo implements Serializable {
        public String url;
        public String tips;
    }

    public String title;
    public String contentTitle;
    public String contentText;
    public PictureInfo[] images;
    public DTCMessage.ButtonItem[] buttons;
}
