package com.draronex.diagnostic.common;

import com.alibaba.fastjson.TypeReference;

import java.util.Map;

/**
 * Subclass so fastjson can read the Map<String, String> type argument at runtime.
 */
class MetaDataMapTypeRef extends TypeReference<Map<String, String>> {
    public MetaDataMapTypeRef() {
    }
}
