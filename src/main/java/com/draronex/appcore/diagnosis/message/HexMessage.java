package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * Hex editor screen (code 18): one 512-byte page of a file, sent as a hex string.
 */
public class HexMessage implements Serializable {
    /**
     * One edited byte: its offset in the file and its new value.
     */
    public static class HexInput implements Serializable {
        public int index;
        public int value;
    }

    /**
     * A page jump from the front end, with the edits made before it.
     */
    public static class AnyPageParameter implements Serializable {
        public int from;
        public int to;
        public HexInput[] data;
    }

    public String title;
    public String sourceFile;
    public int pageIndex;
    public int pageSize;
    public int pageCount;
    /**
     * The raw page; the front end gets it as hexData.
     */
    @JSONField(serialize = false)
    public byte[] data;
    public String hexData;

    public String toJsonString() {
        return JSON.toJSONString(this);
    }
}
