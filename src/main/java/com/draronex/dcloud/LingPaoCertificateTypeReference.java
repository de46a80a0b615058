/*
 * Captures a three-level nested type, OperatingResult of OperatingResult of
 * OperatingResult<LingPaoCertificateResult>, as a fastjson TypeReference, and keeps the auth
 * service it was given.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.LingPaoCertificateResult;
import com.draronex.dcloud.models.OperatingResult;

class LingPaoCertificateTypeReference extends TypeReference<OperatingResult<OperatingResult<OperatingResult<LingPaoCertificateResult>>>>{
    public final NetPadCloudAuthService service;

    public LingPaoCertificateTypeReference(NetPadCloudAuthService service){
        this.service = service;
    }
}
