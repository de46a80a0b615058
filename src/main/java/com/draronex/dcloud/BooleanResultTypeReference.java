/*
 * A fastjson type token for a doubly nested OperatingResult of Boolean that also holds an
 * EcuDataQCService reference.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.OperatingResult;

class BooleanResultTypeReference extends TypeReference<OperatingResult<OperatingResult<java.lang.Boolean>>> {
    public final EcuDataQCService service;

    public BooleanResultTypeReference(EcuDataQCService ecuDataQCService) {
        this.service = ecuDataQCService;
    }
}
