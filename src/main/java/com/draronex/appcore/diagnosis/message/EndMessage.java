package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * The end of a diagnosis (code 14): its error, the report id and the package it ran.
 */
public class EndMessage implements Serializable {
    public static class SimplePackage implements Serializable {
        public String packageName;
        public String showName;
    }

    public int errorCode;
    public String errorText;
    public int reportId;
    public SimplePackage data = new SimplePackage();
}
