package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * An input form for the front end: a title, a prompt and its fields.
 */
public class InputMessage implements Serializable {
    public enum FieldType {
        TEXT,
        NUMERIC,
        HEX,
        HEX_AND_DEC,
        NUMERICANDCHARACTER,
        CHECKBOX,
        LIST
    }

    public static class InputField implements Serializable {
        public FieldType fieldType;
        public String fieldText;
        public String[] defaultValue;
        public String selectedValue;
        public boolean enabled;
        public boolean isRequired;
        public int maxLen;
    }

    public String title;
    public String prompt;
    public InputField[] fields;
}
