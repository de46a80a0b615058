/*
 * Builds the voltage and temperature panel JSON by hand. The panel writes its title and its all
 * flag, then each group writes its range, title and item list. Missing strings become empty
 * strings and missing groups become {}, so every key is always present.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

//电压，温度显示面板
public class VTValueMessage implements Serializable {
    public String title;
    public boolean all = false;
    public GroupItem voltage;
    public GroupItem temperature;

    public String toJsonString() {
        if (null == title) title = "";
        StringBuilder builder = new StringBuilder();
        builder.append("{\"title\":\"").append(title).append("\"");
        // all is written as a bare true or false, not a quoted string.
        builder.append(",\"all\":" + all);
        builder.append(voltage != null ? (",\"voltage\":" + voltage.toJsonString()) : ",\"voltage\":{}");
        builder.append(temperature != null ? (",\"temperature\":" + temperature.toJsonString()) : ",\"temperature\":{}");
        builder.append('}');
        return builder.toString();
    }

    public static class GroupItem {
        public String min;
        public String max;
        public String title;
        public Item[] items;

        public String toJsonString() {
            // These write empty strings into the group's own fields, so a null min stays empty
            // after the call.
            if (null == min) min = "";
            if (null == max) max = "";
            if (null == title) title = "";

            StringBuilder builder = new StringBuilder();
            builder.append("{\"min\":\"").append(min).append("\",");
            builder.append("\"max\":\"").append(max).append("\",");
            builder.append("\"title\":\"").append(title).append("\"");
            builder.append(",\"items\":[");

            // A null items array still yields items:[]; the count check puts commas only between
            // written items, so null entries leave no gap.
            if (items != null) {
                int count = 0;
                for (int i = 0; i < items.length; i++) {
                    if (null != items[i]) {
                        String itemJson = count >= 1 ? (",") + items[i].toJsonString() : items[i].toJsonString();
                        builder.append(itemJson);
                        count++;
                    }
                }
            }
            builder.append("]}");
            return builder.toString();
        }
    }

    public static class Item {
        public int id;
        public String text;
        public String value;

        //{"id":0,"text":"...","value":"..."}
        public String toJsonString() {
            // id is written as a number; a null text or value becomes an empty string.
            return new StringBuilder().append("{\"id\":").append(id)
                .append(",\"text\":\"").append(text == null ? "" : text)
                .append("\",\"value\":\"").append(null != value ? value : "")
                .append("\"}").toString();
        }
    }
}
