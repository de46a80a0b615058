/*
 * Fixes the generic type OperatingResult<List<AuLanguage>> in a fastjson TypeReference subclass,
 * so a reply can be parsed into that nested shape.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.AuLanguage;
import com.draronex.dcloud.models.OperatingResult;

import java.util.List;

class AuLanguageListTypeReference extends TypeReference<OperatingResult<List<AuLanguage>>> {
    public final NetPadCloudUpgradeService service;

    public AuLanguageListTypeReference(NetPadCloudUpgradeService service){
        this.service = service;
    }
}
