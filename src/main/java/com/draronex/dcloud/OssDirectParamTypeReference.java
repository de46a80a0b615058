/*
 * Captures StateResult<OssDirectParamResult> as a fastjson TypeReference for parsing, and keeps
 * the OssUploadService passed to its constructor.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.OssDirectParamResult;
import com.draronex.dcloud.models.StateResult;

class OssDirectParamTypeReference extends TypeReference<StateResult<OssDirectParamResult>> {
    public final OssUploadService service;

    public OssDirectParamTypeReference(OssUploadService service){
        this.service = service;
    }
}
