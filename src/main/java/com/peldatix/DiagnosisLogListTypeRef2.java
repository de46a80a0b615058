package com.peldatix;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.DiagnosisLog;

import java.util.ArrayList;

class DiagnosisLogListTypeRef2 extends TypeReference<ArrayList<DiagnosisLog>> {

    public final ContextCallback owner;

    public DiagnosisLogListTypeRef2(ContextCallback owner) {
        this.owner = owner;
    }
}
