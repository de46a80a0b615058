package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * Version information screen (code 8): name/value items and buttons. The session keeps the last
 * one for the report.
 */
public class VersionMessage implements Serializable {
    public static class VersionItem implements Serializable {
        public String name;
        public String value;
    }

    public String title;
    public boolean canSelectItem;
    public VersionItem[] items;
    public DTCMessage.ButtonItem[] buttons;
}
