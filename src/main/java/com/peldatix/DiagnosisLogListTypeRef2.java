package com.peldatix;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.DiagnosisLog;

import java.util.ArrayList;

class DiagnosisLogListTypeRef2 extends TypeReference<ArrayList<DiagnosisLog>> {

    public final JavascriptEventBridge owner;

    public DiagnosisLogListTypeRef2(JavascriptEventBridge owner) {
        this.owner = owner;
    }
}
