/*
 * Special-function panel message that adds a prompt, the last click status, DTC counters and a DTC
 * list to the inherited panel fields. Instances are pooled with a Netty Recycler. newInstance
 * takes one from the pool, and recycle resets the fields and returns it, so a caller must not
 * touch a message after recycling it. toJsonString builds the panel JSON by hand and passes the
 * DTC list to DtcItem.toJsonArrayString.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.util.Locale;

//特殊功能面板
public class SpecMessage extends ACTMessage {
    public int status;//上一次点击的状态
    public String prompt;

    //dtc
    public int isNew;//是否有新增DTC 0-不是 1-是
    public int isUpdate;//是否有更新DTC 0-不是 1-是
    public int updateIndex;//DTC更新已更新到
    public int dtcCount;
    public DtcItem[] dtcItems;
    public TopologicalDiagramBean topologicalDiagramBean;

    /**
     * newObject runs only when the pool has no free instance; it stores the handle so that recycle
     * can give this object back.
     */
    private static final Recycler<SpecMessage> RECYCLER = new Recycler<SpecMessage>() {
        @Override
        public SpecMessage newObject(Handle<SpecMessage> handle) {
            SpecMessage msg = new SpecMessage();
            msg.recyclerHandle = handle;
            return msg;
        }
    };
    /**
     * Excluded from fastjson, so the pool handle never appears in JSON and is never read from it.
     */
    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<SpecMessage> recyclerHandle;

    public static SpecMessage newInstance() {
        return RECYCLER.get();
    }

    /**
     * Clears the inherited panel fields, prompt, status, the DTC counters, dtcItems and
     * topologicalDiagramBean before the next newInstance. Objects built with new have no
     * handle and are only cleared.
     */
    @Override
    public void recycle() {
        this.title = null;
        this.winLeftIndex = 0;
        this.winRightIndex = 0;
        this.items = null;
        this.buttons = null;
        this.showMode = 0;
        this.prompt = null;
        this.status = 0;
        this.isNew = 0;
        this.isUpdate = 0;
        this.updateIndex = 0;
        this.dtcCount = 0;
        this.dtcItems = null;
        this.topologicalDiagramBean = null;
        if (recyclerHandle != null) {
            recyclerHandle.recycle(this);
        }
    }

    /**
     * The DTC list goes out under the key dtcInfo, not dtcItems; topologicalDiagramBean and
     * showMode are not written.
     */
    @Override
    public String toJsonString() {
        return String.format(Locale.ENGLISH,
            "{\"title\":\"%s\",\"winLeftIndex\":%s,\"winRightIndex\":%s,\"status\":%s," +
                "\"isNew\":%d,\"isUpdate\":%d,\"updateIndex\":%d,\"dtcCount\":%d,\"dtcInfo\":%s,"+
                "\"items\":%s,\"buttons\":%s,\"prompt\":\"%s\"}",
            this.title, this.winLeftIndex, this.winRightIndex, this.status,
                this.isNew, this.isUpdate, this.updateIndex, this.dtcCount,  DtcItem.toJsonArrayString(dtcItems),
            ACTItem.toJsonArrayString(this.items), DTCMessage.ButtonItem.toJsonArrayString(this.buttons), this.prompt);
    }

    public static class DtcItem implements Serializable {
        public String code;
        public String text;
        public String status;
        public String help;
        public String info;

        public String toJsonString() {
            return JSON.toJSONString(this);
        }

        /**
         * Null or empty input gives []. Otherwise fastjson writes each item followed by a comma,
         * and the last comma is cut: two items give [{..},{..},] and then [{..},{..}].
         */
        public static String toJsonArrayString(DtcItem[] dtcItems) {
            if (dtcItems == null) return "[]";
            if (dtcItems.length == 0) return "[]";
            String jsonString = "[";
            for (DtcItem dtcItem : dtcItems) {
                 jsonString = jsonString + dtcItem.toJsonString() + ",";
            }
            if (jsonString.length() > 1) jsonString = jsonString.substring(0, jsonString.length()-1);
            jsonString += "]";
            return jsonString;
        }

        @Override
        public String toString() {
            // Comma-joined fields for logs or display; a null field prints as null.
            return String.format(Locale.ENGLISH, "%s,%s,%s,%s,%s", code, text, status, help, info);
        }
    }
}
