package com.peldatix;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.DiagnosisLog;

import java.util.ArrayList;

class OperationRecordListTypeRef2 extends TypeReference<ArrayList<DiagnosisLog>> {
    public OperationRecordListTypeRef2() {
    }
}
