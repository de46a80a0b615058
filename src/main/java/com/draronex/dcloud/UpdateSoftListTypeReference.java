/*
 * Captures OperatingResult<List<UpdateSoftWithSecurity>>, the same reply shape
 * getUpdateSpecifyVerListEx reads, as a fastjson TypeReference, and keeps the given upgrade
 * service.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;

import java.util.List;

class UpdateSoftListTypeReference extends TypeReference<OperatingResult<List<UpdateSoftWithSecurity>>> {
    public final NetPadCloudUpgradeService service;

    public UpdateSoftListTypeReference(NetPadCloudUpgradeService service){
        this.service = service;
    }
}
