/*
 * Captures OperatingResult<List<ShortcutListModel>> as a fastjson TypeReference so a list reply
 * can be parsed, and keeps the given upgrade service.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ShortcutListModel;

import java.util.List;

class ShortcutListTypeReference extends TypeReference<OperatingResult<List<ShortcutListModel>>> {
    public final NetPadCloudUpgradeService service;

    public ShortcutListTypeReference(NetPadCloudUpgradeService service){
        this.service = service;
    }
}
