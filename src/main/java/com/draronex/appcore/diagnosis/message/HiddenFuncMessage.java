package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * Hidden function screen (code 22): function and data-source contents as hex, input fields,
 * a prompt and buttons.
 */
public class HiddenFuncMessage implements Serializable {
    public static class FunctionData implements Serializable {
        public String prompt;
        public String hexContent;
    }

    public static class DataSource implements Serializable {
        public int selectCount;
        public int selectIndex;
        public String hexContent;
    }

    public String title;
    public String binData;
    public FunctionData functionData;
    public DataSource dataSource;
    public InputMessage.InputField[] fields;
    public String prompt;
    public DTCMessage.ButtonItem[] buttons;
}
