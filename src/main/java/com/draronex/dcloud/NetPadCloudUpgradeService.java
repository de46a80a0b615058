/*
 * Maps each upgrade-service operation to one typed call. Every method passes an operation name,
 * its argument and a fastjson TypeReference for the reply shape to the inherited request, with 0
 * and 0 as the trailing arguments, and returns the parsed OperatingResult. Several methods send a
 * bare String instead of a parameter model, and the two report methods leave the reply payload
 * untyped as Object.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.RSACloudService;
import com.draronex.dcloud.models.DiagnosticDecouplingParameter;
import com.draronex.dcloud.models.DiagnosticDecouplingResult;
import com.draronex.dcloud.models.GetLatestProductPdfParameter;
import com.draronex.dcloud.models.GetUpdateListParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PartialUpdateResult;
import com.draronex.dcloud.models.ProductManualResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.dcloud.parameter.ReportDownloadLogsParameter;
import com.draronex.dcloud.parameter.ReportSwitchCDNActionParameter;

import java.util.List;

/**
 * Declared final, so the request wiring of these calls cannot be changed by a subclass.
 */
public final class NetPadCloudUpgradeService extends RSACloudService {

    public NetPadCloudUpgradeService(String serviceUrl) {
        super(serviceUrl);
    }

    public final OperatingResult<List<DiagnosticDecouplingResult>> getProductFunction(DiagnosticDecouplingParameter parameter){
        // The Result is a list, so one call can return several decoupling entries for the product.
        return request("GetProductFunction",parameter,new TypeReference<OperatingResult<List<DiagnosticDecouplingResult>>>(){},0,0);
    }

    public final OperatingResult<String> getUpdateListExV2(String serialNumber){

        // The serial number string itself is the request argument, with no wrapping parameter
        // model.
        return request("GetUpdateListExV2",serialNumber,new TypeReference<OperatingResult<String>>(){},0,0);
    }

    /// <summary>
    /// 获取指定版本列表
    /// </summary>
    public final OperatingResult<List<UpdateSoftWithSecurity>> getUpdateSpecifyVerListEx(GetUpdateListParameter parameter){

        return request("GetUpdateSpecifyVerListEx",parameter,new TypeReference<OperatingResult<List<UpdateSoftWithSecurity>>>(){},0,0);
    }

    /**
     * 保存升级数据在服务器
     */
    public final OperatingResult<Boolean> savePackageUpgradeRecord(String url){
        // The argument named url is sent as a bare String, as in getPartialPackage, and the reply
        // carries only a Boolean.
        return request("SavePackageUpgradeRecord",url,
                new TypeReference<OperatingResult<Boolean>>(){},0,0);
    }

    /**
     * 获取局部升级信息
     */
    public final OperatingResult<List<PartialUpdateResult>> getPartialPackage(String url){
        return request("GetPartialPackage",url,
                new TypeReference<OperatingResult<List<PartialUpdateResult>>>(){},0,0);
    }

    /**
     * 获取产品说明书
     */
    public final OperatingResult<ProductManualResult> getHelpManual(GetLatestProductPdfParameter parameter){

        return request("GetHelpManual",parameter,new TypeReference<OperatingResult<ProductManualResult>>(){},0,0);
    }

    public final OperatingResult<Object> reportDownloadRecords(ReportDownloadLogsParameter parameter){
        // The reply payload is typed as Object, so callers learn the outcome from the
        // OperatingResult wrapper rather than from a typed body.
        return request("ReportDownloadRecords",parameter,
                new TypeReference<OperatingResult<Object>>(){},0,0);
    }

    public final OperatingResult<Object> reportSwitchAction(ReportSwitchCDNActionParameter parameter){
        return request("ReportSwitchAction",parameter,
                new TypeReference<OperatingResult<Object>>(){},0,0);
    }
}
