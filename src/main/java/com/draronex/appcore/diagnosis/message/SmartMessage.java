package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * Smart check screen (code 34): items with their result, status, button and progress, and a
 * bottom button.
 */
public class SmartMessage implements Serializable {
    public static class SmartItem implements Serializable {
        public String flag;
        public String name;
        public String result;
        public String status;
        public String button;
        public int btnState;
        public int total;
        public int current;
    }

    public String title;
    public String bottomBtnText;
    public int bottomBtnState;
    public SmartItem[] items;
}
