/*
 * Holds a titled grid of string rows and writes it as JSON. toJsonString formats the title and
 * hands the rows to GridRow.toJsonArrayString, which joins each row's own toJsonString. At both
 * levels a null array becomes the literal null and an empty array becomes [].
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.Locale;

public class GridMessage implements Serializable {

    public String title;
    public GridRow[] rows;

    public static class GridRow implements Serializable {
        public String[] cols;

        public static String toJsonArrayString(GridRow[] rowList) {
            if (rowList == null) return "null";
            if (rowList.length == 0) return "[]";

            String json = "[";
            for (GridRow row : rowList) {
                json += row.toJsonString() + ",";
            }
            // Drops the trailing comma from the last row. With at least one row, json is always
            // longer than one character here.
            if (json.length() > 1) json = json.substring(0, json.length() - 1);
            json += "]";
            return json;
        }


        /**
         * Builds the cols array by appending each quoted cell and a comma, then trimming the last
         * comma; cols {"a","b"} gives {"cols":["a","b"]}.
         */
        public String toJsonString() {
            String dataList = null;
            if (cols == null) {
                dataList = "null";
            } else if (cols.length == 0) {
                dataList = "[]";
            } else {
                dataList = "[";
                for (String data : cols) {
                    // Java string concatenation turns a null cell into "null" in quotes.
                    dataList += ("\"" + data + "\",");
                }
                if (dataList.length() > 1) dataList = dataList.substring(0, dataList.length() - 1);
                dataList += "]";
            }

            return String.format(Locale.ENGLISH
                    , "{\"cols\":%s}"
                    , dataList);
        }
    }

    /**
     * A null title is formatted by %s as the text null inside the quotes.
     */
    public String toJsonString() {
        return String.format(Locale.ENGLISH
                , "{\"title\":\"%s\",\"rows\":%s}"
                , title
                , GridRow.toJsonArrayString(rows));
    }
}
