/*
 * Data holders for a DTC screen: fault code entries, several named buttons and a list of items.
 * ButtonItem also serializes its own array to JSON by hand.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.Locale;

public class DTCMessage implements Serializable {
    public static class DTCItem implements Serializable {
        public String name;// 故障码
        public String text;
        public String state;
        public String help;
        public int btnMask;
    }

    public static class ButtonItem implements Serializable {
        public int key;
        public String text;
        /** 按钮的掩码 */
        public int mask;
        public boolean enabled;

        /**
         * Returns "null" for a null array and "[]" for an empty one. Otherwise the item JSON is
         * joined with commas, and the trailing comma is cut before the closing bracket.
         */
        public static String toJsonArrayString(ButtonItem[] items) {
            if (items == null) {
                return "null";
            }
            if (items.length == 0) {
                return "[]";
            }
            String ret = "[";
            for (ButtonItem msg : items) {
                ret += msg.toJsonString() + ",";
            }
            ret = ret.length() > 1 ? ret.substring(0, ret.length() - 1) : ret;
            return ret + "]";
        }

        /**
         * key and mask are turned into strings and written unquoted as numbers. text goes inside
         * quotes unescaped, so a quote inside it breaks the JSON, and a null text prints as
         * "null".
         */
        public String toJsonString() {
            return String.format(Locale.ENGLISH, "{\"key\":%s,\"text\":\"%s\",\"mask\":%s,\"enabled\":%s}", key + "",
                    text, mask + "", enabled);
        }
    }

    public String title;
    public DTCItem[] items;
    public ButtonItem freeze; // 冻结帧
    public ButtonItem erase; // erase按钮
    public ButtonItem reportbtn; // DTC信息列表按钮
    public ButtonItem user1; // 用户自定义按钮1
    public ButtonItem user2; // 用户自定义按钮2
}
