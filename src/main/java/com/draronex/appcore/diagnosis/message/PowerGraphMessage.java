/*
 * Holds a power-balance screen: the engine speed reading, per-cylinder states and values, the
 * history of cylinder arrays, axis line values, buttons and help text. toJsonString formats the
 * top-level fields and delegates each array to the matching toJsonArrayString helper. Collections
 * follow one rule: a null gives the literal null, an empty one gives [], and anything else is
 * joined with commas. Strings are put inside quotes through %s, so a null name or title comes out
 * as "null".
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class PowerGraphMessage implements Serializable {
    /**
     * Values for AirCylinder.state; they are written into the JSON as plain numbers.
     */
    public static final byte CYLINDER_STAT_NONE = 0;//未知
    public static final byte CYLINDER_STAT_DISABLE = 1;//disable
    public static final byte CYLINDER_STAT_NORMAL = 2;//normal
    public static final byte CYLINDER_STAT_PRESSED = 3;//pressed

    public static class AirCylinder implements Serializable {
        public int id;//缸号，整数，从1~n
        public byte state;//CYLINDER_XXX状态码，
        // CYLINDER_STAT_NONE - None，用于显示“0/0”
        // CYLINDER_STAT_DISABLE - Disable，用于显示“-/-”
        // CYLINDER_STAT_NORMAL - Normal，用于显示数据
        // CYLINDER_STAT_PRESSED - Pressed，用于按钮选中
        public String name;
        public int value;//当前值

        /**
         * Writes the history as an array of arrays by calling the single-array overload once per
         * entry; two snapshots of three cylinders give [[c,c,c],[c,c,c]].
         */
        public static String toJsonArrayString(List<AirCylinder[]> rowList) {
            if (rowList == null) return "null";
            if (rowList.size() == 0) return "[]";

            String json = "[";
            for (AirCylinder[] cylinder : rowList) {
                json += toJsonArrayString(cylinder) + ",";
            }
            if (json.length() > 1) json = json.substring(0, json.length() - 1);
            json += "]";
            return json;
        }

        /**
         * Any element that is null would throw here, since toJsonString is called on each cylinder
         * directly.
         */
        public static String toJsonArrayString(AirCylinder[] cylinderList) {
            if (cylinderList == null) return "null";
            if (cylinderList.length == 0) return "[]";

            String json = "[";
            for (AirCylinder cylinder : cylinderList) {
                json += cylinder.toJsonString() + ",";
            }
            if (json.length() > 1) json = json.substring(0, json.length() - 1);
            json += "]";
            return json;
        }

        /**
         * state is a byte, so %s writes its decimal value, e.g. CYLINDER_STAT_PRESSED gives
         * "state":3.
         */
        public String toJsonString() {
            return String.format(Locale.ENGLISH
                    , "{\"id\":%s,\"state\":%s,\"name\":\"%s\",\"value\":%s}"
                    , id, state, name, value);
        }
    }

    public static class EngineRoteSpeed implements Serializable {
        /* 发动机转速值，单位PRM*/
        public int value;
        /* 发动机转速名字*/
        public String name;
        /* 发动机单位*/
        public String unit;
        /* 发动机转速，区间（0~100）*/
        public float percent;

        /**
         * Same join and trim of the trailing comma as the other helpers.
         */
        public static String toJsonArrayString(EngineRoteSpeed[] rowList) {
            if (rowList == null) return "null";
            if (rowList.length == 0) return "[]";

            String json = "[";
            for (EngineRoteSpeed row : rowList) {
                json += row.toJsonString() + ",";
            }
            if (json.length() > 1) json = json.substring(0, json.length() - 1);
            json += "]";
            return json;
        }

        /**
         * percent is a float written by %s through Float.toString, so 42 becomes 42.0 and 42.5
         * stays 42.5.
         */
        public String toJsonString() {
            return String.format(Locale.ENGLISH
                    , "{\"name\":\"%s\",\"percent\":%s,\"value\":%s,\"unit\":\"%s\"}"
                    , name, percent, value, unit);
        }
    }

    public String title;
    public int[] speedLines;
    public EngineRoteSpeed engineRoteSpeed;
    public int[] yLines;
    public AirCylinder[] airCylinders;
    public List<AirCylinder[]> historyLines;
    public DTCMessage.ButtonItem[] buttons;
    public String helpContent;

    /**
     * Joins ints with commas and trims the last one: {1,2,3} gives [1,2,3]; null gives null.
     */
    private static String intArrayToJsonString(int[] arr) {
        if (arr == null) return "null";
        if (arr.length == 0) return "[]";

        String json = "[";
        for (int row : arr) {
            json += (row + ",");
        }
        if (json.length() > 1) json = json.substring(0, json.length() - 1);
        json += "]";
        return json;
    }

    /**
     * engineRoteSpeed must be set before this is called, because its toJsonString is called
     * without a null check; the arrays and the history may be null.
     */
    public String toJsonString() {
        return String.format(Locale.ENGLISH
                , "{\"title\":\"%s\",\"speedLines\":%s,\"engineRoteSpeed\":%s,\"yLines\":%s,\"airCylinders\":%s,\"historyLines\":%s,\"buttons\":%s,\"helpContent\":\"%s\"}"
                , title
                , intArrayToJsonString(speedLines)
                , engineRoteSpeed.toJsonString()
                , intArrayToJsonString(yLines)
                , AirCylinder.toJsonArrayString(airCylinders)
                , AirCylinder.toJsonArrayString(historyLines)
                , DTCMessage.ButtonItem.toJsonArrayString(buttons)
                , helpContent);
    }
}
