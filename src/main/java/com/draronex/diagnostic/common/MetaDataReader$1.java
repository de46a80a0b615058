package com.draronex.diagnostic.common;

import com.alibaba.fastjson.TypeReference;

import java.util.Map;

/**
 * Anonymous subclass so fastjson can read the Map<String, String> type argument at runtime.
 */
class MetaDataReader$1 extends TypeReference<Map<String, String>> {
    public MetaDataReader$1() {
    }
}
