/*
 * Holds one screen of ACT data: a title, items, buttons, DTC entries and display state. Instances
 * are pooled through a Netty Recycler: newInstance takes one from the pool and recycle resets it
 * and returns it. Its JSON is assembled by hand with String.format. The item and button arrays are
 * serialized by their own array helpers.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.util.Locale;

public class ACTMessage implements Serializable {

    public String title;
    public int winLeftIndex = 0;// 租户索引(默认值：0)。
    public int winRightIndex = 0;// 控制索引(默认值：0)。
    public ACTItem items[];// ACT16列表。
    public DTCMessage.ButtonItem buttons[];// 按钮列表。
    public SpecMessage.DtcItem[] dtcItems;

    /* 0：Menu 1：功能执行中 2：功能执行出错 3 ：无效状态，保留 */
    public int showMode; // 菜单显示模式;0：Menu
    // ，1：功能执行中；2：功能执行出错；3 ：无效状态，保留
    public int updateIndex; // 租户索引
    public int status; // 状态。0：有效状态，1：无效
    public int isNew;
    public int isUpdate;
    public int dtcCount;

    /**
     * One displayed parameter row.
     */
    public static class ACTItem implements java.io.Serializable {
        public int id; // 联合帧号;唯一标识当前项的 ID
        public String name;
        public String value; // 参数值
        public String unit; // 参数单位
        public int status;

        public String toJsonString() {
            return JSON.toJSONString(this);
        }

        /**
         * Compares only name, value and unit through toString, so items that differ only in id or
         * status count as equal. For example, ("Speed","10","km/h") equals another item with the
         * same three fields and a different id.
         */
        public boolean isEquals(ACTItem item) {
            if (item == null)
                return false;
            return this.toString().equals(item.toString());
        }

        /**
         * Returns "null" for a null array and "[]" for an empty one. Otherwise each item's JSON is
         * joined with commas; for example, two items give "[{..},{..}]" once the trailing comma is
         * cut.
         */
        public static String toJsonArrayString(ACTItem[] items) {
            if (items == null) {
                return "null";
            }
            if (items.length == 0) {
                return "[]";
            }
            String ret = "[";
            for (ACTItem msg : items) {
                ret += msg.toJsonString() + ",";
            }
            // With at least one item, ret always ends in a comma here; the length check only
            // guards the bare "[" case.
            ret = ret.length() > 1 ? ret.substring(0, ret.length() - 1) : ret;
            return ret + "]";
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%s,%s,%s", name, value, unit);
        }
    }

    /**
     * String fields are placed inside quotes without escaping, and a null title prints as "null"
     * in quotes. This overload writes the buttons field, not dtcItems or status.
     */
    public String toJsonString() {
        return String.format(Locale.ENGLISH,
                "{\"title\":\"%s\",\"winLeftIndex\":%s,\"winRightIndex\":%s,\"items\":%s,\"buttons\":%s,\"showMode\":%s}",
                title, winLeftIndex, winRightIndex, ACTItem.toJsonArrayString(items),
                DTCMessage.ButtonItem.toJsonArrayString(buttons), showMode);
    }

    /**
     * Each string is inserted as it stands, so every entry must already be valid JSON for the
     * result to be valid.
     */
    private String fromButtonCache(String[] buttonCache) {
        if (buttonCache == null) {
            return "null";
        }
        if (buttonCache.length == 0) {
            return "[]";
        }
        String ret = "[";
        for (String msg : buttonCache) {
            ret += msg + ",";
        }
        ret = ret.length() > 1 ? ret.substring(0, ret.length() - 1) : ret;
        return ret + "]";
    }

    /**
     * Adds status, the update fields, dtcCount and DTC data. It takes its buttons from the given
     * cache instead of the buttons field.
     */
    public String toJsonString(String[] buttonCache) {
        return String.format(Locale.ENGLISH,
                "{\"title\":\"%s\",\"winLeftIndex\":%s,\"winRightIndex\":%s,\"status\":%s,\"isNew\":%d,\"isUpdate\":%d,\"updateIndex\":%d,\"dtcCount\":%d,\"dtcInfo\":%s,\"items\":%s,\"buttons\":%s,\"showMode\":%s}",
                title, winLeftIndex, winRightIndex, status, isNew, isUpdate, updateIndex, dtcCount,
                SpecMessage.DtcItem.toJsonArrayString(dtcItems), ACTItem.toJsonArrayString(items),
                fromButtonCache(buttonCache), showMode);
    }

    /**
     * The pool stores each new object's handle, so that recycle can return that object to the
     * pool.
     */
    private static final Recycler<ACTMessage> RECYCLER = new Recycler<ACTMessage>() {
        @Override
        protected ACTMessage newObject(Handle<ACTMessage> handle) {
            ACTMessage message = new ACTMessage();
            message.recyclerHandle = handle;
            return message;
        }
    };

    /**
     * Excluded from fastjson in both directions, so the pool handle never reaches JSON.
     */
    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<ACTMessage> recyclerHandle;

    public static ACTMessage newInstance() {
        return RECYCLER.get();
    }

    /**
     * Resets only the title, indexes, items, buttons and showMode; dtcItems, status, isNew,
     * isUpdate, updateIndex and dtcCount keep their values for the next user. Objects created
     * without the pool have no handle and are simply not returned to it.
     */
    public void recycle() {
        this.title = null;
        this.winLeftIndex = 0;
        this.winRightIndex = 0;
        this.items = null;
        this.buttons = null;
        this.showMode = 0;

        if (recyclerHandle != null) {
            recyclerHandle.recycle(this);
        }
    }
}
