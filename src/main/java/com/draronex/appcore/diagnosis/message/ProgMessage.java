package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * Programming information screen (code 19): one item per line with its value and button.
 */
public class ProgMessage implements Serializable {
    public static class ProgItem implements Serializable {
        public int id;
        public String explain;
        public String value;
        public String buttonText;
        public int flag;
    }

    public String title;
    public ProgItem[] items;
}
