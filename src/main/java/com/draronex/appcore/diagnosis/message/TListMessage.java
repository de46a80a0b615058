/*
 * Writes a titled list of status, text and help items as JSON by hand, turning null strings into
 * empty ones.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class TListMessage implements Serializable {
    public String title;
    public Item[] items;

    public String toJsonString() {
        // Replaces a null title on the object itself, not just in the output.
        if (null == title) title = "";
        StringBuilder builder;
        // With null items the object has only a title key; with an array, null entries are
        // skipped.
        if(null != items){
            builder = new StringBuilder();
            builder.append("{\"title\":\"").append(title).append("\"");
            builder.append(",\"items\":[");
            int count = 0;
            for(int i = 0; i < items.length; i++){
                if(null != items[i]){
                    // count tracks the items written, not the index, so a comma goes before every
                    // written item except the first: [A, null, B] gives [A,B].
                    String itemJson = count >= 1 ? ("," + items[i].toJsonString()) : items[i].toJsonString();
                    builder.append(itemJson);
                    count++;
                }
            }
            builder.append("]}");
        }else{
            builder = new StringBuilder();
            builder.append("{\"title\":\"").append(title).append("\"}");
        }
        return builder.toString();
    }

    public static class Item implements Serializable {
        public int status;
        public String text;
        public String help;

        public String toJsonString() {
            return new StringBuilder().append("{\"status\":").append(status)
                .append(",\"text\":\"").append(text == null ? "" : text)
                .append("\",\"help\":\"").append(null != help ? help : "")
                .append("\"}").toString();
        }
    }
}
