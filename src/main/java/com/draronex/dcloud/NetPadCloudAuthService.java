/*
 * Wraps each operation of the auth cloud service in a typed call. Most methods pass an operation
 * name, the caller's argument and a fastjson TypeReference naming the reply shape to the inherited
 * request, then return the parsed OperatingResult. changeUsedChannel and ackChangeUsedChannel
 * instead build a full address from the caller's organization prefix and go through
 * requestWithRetry. uploadDiagnosisLog and getAreaAllowInfo are both routed through the generic
 * CallService operation, and callService fills in a default content type first. uploadFileToOss
 * works in two steps: it asks the service for a presigned upload address, then PUTs the local file
 * there with OkHttp and returns that address without its query string.
 */
package com.draronex.dcloud;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.RSACloudService;
import com.draronex.dcloud.models.AccountRegisterResult;
import com.draronex.dcloud.models.ActivateParameter;
import com.draronex.dcloud.models.ActivateServiceResult;
import com.draronex.dcloud.models.ActivateSubscriptionServiceParameter;
import com.draronex.dcloud.models.ActivateSubscriptionServiceResult;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasActivateServiceResult;
import com.draronex.dcloud.models.AdasQueryStateParameter;
import com.draronex.dcloud.models.AdasQueryStateServiceResult;
import com.draronex.dcloud.models.AdvanceQueueAlgServiceParameter;
import com.draronex.dcloud.models.AdvanceQueueAlgServiceResult;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.EmailCheckParmeter;
import com.draronex.dcloud.models.EmailCheckResult;
import com.draronex.dcloud.models.EmulateServiceParameter;
import com.draronex.dcloud.models.EmulateServiceResult;
import com.draronex.dcloud.models.FeedBackParameter;
import com.draronex.dcloud.models.FeedBackResult;
import com.draronex.dcloud.models.GetAuthFileParameter;
import com.draronex.dcloud.models.GetEmulateStateServiceParameter;
import com.draronex.dcloud.models.GetEmulateStateServiceResult;
import com.draronex.dcloud.models.GetVPINServiceParameter;
import com.draronex.dcloud.models.GetVPINServiceResult;
import com.draronex.dcloud.models.LoginServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OSSBaseModel;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudWebServiceParameter;
import com.draronex.dcloud.models.PayServiceParameter;
import com.draronex.dcloud.models.PayServiceResult;
import com.draronex.dcloud.models.PhoneCheckCodeParameter;
import com.draronex.dcloud.models.PhoneCheckCodeResult;
import com.draronex.dcloud.models.RegisterParameter;
import com.draronex.dcloud.models.ReportDiagnoseRecordServiceParameter;
import com.draronex.dcloud.models.ReportLocationServiceParameter;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.dcloud.models.SendCheckCodeParameter;
import com.draronex.dcloud.models.SendCheckCodeResult;
import com.draronex.dcloud.models.StringServiceParameter;
import com.draronex.dcloud.models.StringServiceResult;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.ThirdActivateAccountServiceResult;
import com.draronex.dcloud.models.TranslateParameter;
import com.draronex.dcloud.models.TranslateResult;
import com.draronex.dcloud.models.ValidateContactWayParameter;
import com.draronex.dcloud.models.ValidateContactWayResult;
import com.draronex.dcloud.parameter.GetOSSAuthorizeParameter;
import com.draronex.dcloud.parameter.UsedChannelBizParameter;
import com.draronex.dcloud.result.CheckUsedChannelResult;
import com.draronex.dcloud.result.GetOSSAuthorizeResult;

import app.network.RequestBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetPadCloudAuthService extends RSACloudService {

    public NetPadCloudAuthService(String serviceUrl) {
        super(serviceUrl);
    }

    /// <summary>
    /// 发送验证码
    /// </summary>
    public final OperatingResult<SendCheckCodeResult> sendCheckCode(SendCheckCodeParameter parameter){
        // The anonymous TypeReference subclass keeps the full generic reply type at runtime, so
        // the inherited request can rebuild OperatingResult<SendCheckCodeResult> rather than a raw
        // map; every typed call in this class uses the same pattern.
        return request("SendCheckCode",parameter,new TypeReference<OperatingResult<SendCheckCodeResult>>(){},0,0);
    }

    public final OperatingResult<Object> saveDeviceExtend(String parameter){
        // Unlike most calls here, the argument is a bare String rather than a parameter model, and
        // the reply payload is left untyped as Object.
        return request("SaveDeviceExtend",parameter,new TypeReference<OperatingResult<Object>>(){},0,0);
    }

    public final OperatingResult<AccountRegisterResult> activateNewAnyscan(RegisterParameter parameter){
        return request("ActivateNewAnyscan",parameter,new TypeReference<OperatingResult<AccountRegisterResult>>(){},0,0);
    }

    /// <summary>
    /// 登录
    /// </summary>
    public final OperatingResult<LoginServiceResult> login(LoginServiceParameter parameter){
        // Login returns its result wrapped like every other call, so callers check the
        // OperatingResult before reading the LoginServiceResult inside it.
        return request("Login",parameter,new TypeReference<OperatingResult<LoginServiceResult>>(){},0,0);
    }

    /// <summary>
    /// 检查使用区域
    /// </summary>
    public final OperatingResult<CheckUsedChannelResult> checkUsedChannel(){
        // Sends a newly built UsedChannelBizParameter with no channel passed in, unlike
        // changeUsedChannel.
        return request("CheckUsedCountry",new UsedChannelBizParameter(),
                new TypeReference<OperatingResult<CheckUsedChannelResult>>(){},0,0);
    }

    /// <summary>
    /// 上传诊断日志
    /// </summary>
    public final OperatingResult<OperatingResult<Boolean>> uploadDiagnosisLog(CallServiceParameter parameter){

        // Overwrites any service name, invoke path and content type the caller set, so this call
        // always targets the diagnosis-data applog upload route with a JSON body; the caller's
        // object is changed in place.
        parameter.ServiceName = "draronex.net.diagnosis_data";
        parameter.Invoke = "/applog/upload";
        parameter.ContentType = "application/json";
        // Calls request directly rather than callService, so the trailing arguments are 0 and 0
        // instead of callService's 10000 and 10000; the reply nests one OperatingResult inside
        // another, and the inner one carries the upload's Boolean outcome.
        return request("CallService",parameter, new TypeReference<OperatingResult<OperatingResult<Boolean>>>(){},0,0);
    }

    public final OperatingResult<BooleanServiceResult> reportDiagnoseRecord(ReportDiagnoseRecordServiceParameter parameter){
        // ReportDiagnoseRecord, reportLocation and reportVin all read the same
        // BooleanServiceResult reply type.
        return request("ReportDiagnoseRecord",parameter,new TypeReference<OperatingResult<BooleanServiceResult>>(){},0,0);
    }

    /// <summary>
    /// 上传位置信息
    /// </summary>
    public final OperatingResult<BooleanServiceResult> reportLocation(ReportLocationServiceParameter parameter){
        return request("ReportLocation",parameter,new TypeReference<OperatingResult<BooleanServiceResult>>(){},0,0);
    }

    /// <summary>
    /// 校验联系方式
    /// </summary>
    public final OperatingResult<ValidateContactWayResult> validateContactWay(ValidateContactWayParameter parameter){
        return request("ValidateContactWay",parameter,new TypeReference<OperatingResult<ValidateContactWayResult>>(){},0,0);
    }

    /// <summary>
    /// 获取邮箱验证码
    /// </summary>
    public final OperatingResult<EmailCheckResult> sendEmailCheckCode(EmailCheckParmeter parameter){
        return request("SendEmailCheckCode",parameter,new TypeReference<OperatingResult<EmailCheckResult>>(){},0,0);
    }

    /// <summary>
    /// 获取手机验证码
    /// </summary>
    public final OperatingResult<PhoneCheckCodeResult> sendPhoneCheckCode(PhoneCheckCodeParameter parameter){
        return request("SendPhoneCheckCode",parameter,new TypeReference<OperatingResult<PhoneCheckCodeResult>>(){},0,0);
    }

    public final OperatingResult<ActivateServiceResult> activateAccount(ActivateParameter parameter){
        return request("ActivateAccount",parameter,new TypeReference<OperatingResult<ActivateServiceResult>>(){},0,0);
    }

    public final OperatingResult<AdasActivateServiceResult> bindPart(AdasActivateParameter parameter){
        return request("BindPart",parameter,new TypeReference<OperatingResult<AdasActivateServiceResult>>(){},0,0);
    }


    /// <summary>
    /// 激活服务卡
    /// </summary>
    public final OperatingResult<ActivateSubscriptionServiceResult> activateCard(ActivateSubscriptionServiceParameter parameter){
        return request("ActivateCard",parameter,new TypeReference<OperatingResult<ActivateSubscriptionServiceResult>>(){},0,0);
    }

    /// <summary>
    /// 启动仿真系统
    /// </summary>
    public final OperatingResult<EmulateServiceResult> emulate(EmulateServiceParameter parameter){
        return request("Emulate",parameter,new TypeReference<OperatingResult<EmulateServiceResult>>(){},0,0);
    }

    /// <summary>
    /// 上传车辆VIN
    /// </summary>
    public final OperatingResult<BooleanServiceResult> reportVin(ReportVINServiceParameter parameter){
        return request("ReportVIN",parameter,new TypeReference<OperatingResult<BooleanServiceResult>>(){},0,0);
    }

    /// <summary>
    /// 检查版本更新
    /// </summary>
    public final OperatingResult<CheckAppVersionServiceResult> checkVersion(CheckAppVersionServiceParameter parameter){
        return request("CheckVersion",parameter,new TypeReference<OperatingResult<CheckAppVersionServiceResult>>(){},0,0);
    }

    /// <summary>
    /// 获取当前用户可以访问的区域
    /// </summary>
    public final OperatingResult<AreaAllowInfoServiceResult> getAreaAllowInfo(CallServiceParameter parameter){
        // Delegates to callService, so an empty ContentType becomes form-encoded before sending;
        // unlike uploadDiagnosisLog, the ServiceName and Invoke fields stay as the caller set
        // them.
        return callService(parameter, new TypeReference<OperatingResult<AreaAllowInfoServiceResult>>(){});
    }

    public final OperatingResult<GetVPINServiceResult> getVpin(GetVPINServiceParameter parameter){
        return request("GetVPIN",parameter,new TypeReference<OperatingResult<GetVPINServiceResult>>(){},0,0);
    }

    public final OperatingResult<GetEmulateStateServiceResult> getEmulateState(GetEmulateStateServiceParameter parameter){
        return request("GetEmulateState",parameter,new TypeReference<OperatingResult<GetEmulateStateServiceResult>>(){},0,0);
    }

    public final OperatingResult<StringServiceResult> getDaidaLibUrl(PadCloudWebServiceParameter parameter){
        return request("GetDaidaLibUrl",parameter,new TypeReference<OperatingResult<StringServiceResult>>(){},0,0);
    }
    /// <summary>
    /// 翻译服务
    /// </summary>
    public final OperatingResult<TranslateResult> getTransResults(TranslateParameter parameter){
        return request("GetTransResults",parameter,new TypeReference<OperatingResult<TranslateResult>>(){},0,0);
    }

    /**
     * The parameter and result types are nested classes of PayServiceParameter and
     * PayServiceResult, as in queryPinPrice and getTradeStateByQrcode.
     */
    public final OperatingResult<PayServiceResult.GetPinQrcodeResult> getPinQrcode(PayServiceParameter.GetPinQrcodeParameter parameter){
        return request("GetPinQrcode",parameter,new TypeReference<OperatingResult<PayServiceResult.GetPinQrcodeResult>>(){},0,0);
    }

    public final OperatingResult<PayServiceResult.QueryPinPriceResult> queryPinPrice(PayServiceParameter.QueryPinPriceParameter parameter){
        return request("QueryPinPrice",parameter,new TypeReference<OperatingResult<PayServiceResult.QueryPinPriceResult>>(){},0,0);
    }

    public final OperatingResult<StringServiceResult> getVWPin(AdvanceQueueAlgServiceParameter.VWPinParameter parameter){
        return request("GetVWPin",parameter,new TypeReference<OperatingResult<StringServiceResult>>(){},0,0);
    }

    /**
     * getVWPinState and getVWPinOrder take the same VWPinStateParameter type but call different
     * operations and read different nested result types.
     */
    public final OperatingResult<AdvanceQueueAlgServiceResult.VWPinStateResult> getVWPinState(AdvanceQueueAlgServiceParameter.VWPinStateParameter parameter){
        return request("GetVWPinState",parameter,new TypeReference<OperatingResult<AdvanceQueueAlgServiceResult.VWPinStateResult>>(){},0,0);
    }

    /// <summary>
    /// 支付完成通知
    /// </summary>
    public final OperatingResult<BooleanServiceResult> endTrade(PayServiceParameter.EndTradeParameter parameter){
        return request("EndTrade",parameter,new TypeReference<OperatingResult<BooleanServiceResult>>(){},0,0);
    }

    /// <summary>
    /// 开始交易
    /// </summary>
    public final OperatingResult<StringServiceResult> beginTrade(PayServiceParameter.BeginTradeParameter parameter){
        return request("BeginTrade",parameter,new TypeReference<OperatingResult<StringServiceResult>>(){},0,0);
    }

    /**
     * Takes a general StringServiceParameter rather than a pay-specific parameter class.
     */
    public final OperatingResult<PayServiceResult.GetTradeStateByQrcodeResult> getTradeStateByQrcode(StringServiceParameter parameter){
        return request("GetTradeStateByQrcode",parameter,new TypeReference<OperatingResult<PayServiceResult.GetTradeStateByQrcodeResult>>(){},0,0);
    }

    /// <summary>
    /// 查询订单状态
    /// </summary>
    public final OperatingResult<AdvanceQueueAlgServiceResult.VWPinOrderResult> getVWPinOrder(AdvanceQueueAlgServiceParameter.VWPinStateParameter parameter){
        return request("GetVWPinOrder",parameter,new TypeReference<OperatingResult<AdvanceQueueAlgServiceResult.VWPinOrderResult>>(){},0,0);
    }

    /// <summary>
    /// 查询ADAS的状态
    /// </summary>
    public final OperatingResult<AdasQueryStateServiceResult> getBindPart(AdasQueryStateParameter parameter){
        return request("GetBindPart",parameter,new TypeReference<OperatingResult<AdasQueryStateServiceResult>>(){},0,0);
    }

    /// <summary>
    /// 修改使用地域
    /// </summary>
    public final OperatingResult<BooleanServiceResult> changeUsedChannel(String orgnize, String newUsedChannel){
        // The address is built by plain concatenation, so a prefix P yields
        // P/ps90svc/AuthService.asmx/ChangeUsedCountry; a trailing slash on orgnize would put a
        // double slash in the path.
        String targetUrl = orgnize +"/ps90svc/AuthService.asmx/ChangeUsedCountry";

        // Goes through requestWithRetry with the full address instead of request with an operation
        // name, and wraps the new channel in a UsedChannelBizParameter.
        return requestWithRetry(targetUrl,new UsedChannelBizParameter(newUsedChannel),new TypeReference<OperatingResult<BooleanServiceResult>>(){},0,0);
    }

    /// <summary>
    /// 确认修改地域
    /// </summary>
    public final OperatingResult<BooleanServiceResult> ackChangeUsedChannel(String orgnize,String confirmUsedChannel){

        // Same address rule as changeUsedChannel. The channel passed here is the one being
        // confirmed.
        String targetUrl = orgnize +"/ps90svc/AuthService.asmx/AckChangeUsedCountry";

        // Shares the reply type, the parameter class and the trailing 0, 0 arguments with
        // changeUsedChannel; only the last path segment differs.
        return requestWithRetry(targetUrl,new UsedChannelBizParameter(confirmUsedChannel),new TypeReference<OperatingResult<BooleanServiceResult>>(){},0,0);
    }

    /// <summary>
    /// 获取资源授权文件
    /// </summary>
    public final OperatingResult<OSSBaseModel> getAuthFile(GetAuthFileParameter parameter){
        return request("GetAuthFile",parameter,new TypeReference<OperatingResult<OSSBaseModel>>(){},0,0);
    }

    /// <summary>
    /// 第三方Id激活
    /// </summary>
    public final OperatingResult<ThirdActivateAccountServiceResult> thirdActivateAccount(ThirdActivateAccountParameter parameter){
        return request("ThirdActivateAccount",parameter,new TypeReference<OperatingResult<ThirdActivateAccountServiceResult>>(){},0,0);
    }

    /**
     * 客户意见反馈
     */
    public final OperatingResult<FeedBackResult> addCustomerFeedback(FeedBackParameter parameter){
        return request("AddCustomerFeedback",parameter,new TypeReference<OperatingResult<FeedBackResult>>(){},0,0);
    }

    /**
     * One generic entry point for the CallService operation: the caller supplies the reply type
     * through ref, so a single method serves any routed service.
     */
    public final <T> OperatingResult<T> callService(CallServiceParameter parameter, TypeReference<OperatingResult<T>> ref)  {
        // A null or empty ContentType is replaced with form-encoded UTF-8, and a type the caller
        // already set is kept; the caller's object is changed, so the default stays if it is
        // reused.
        if(TextUtils.isEmpty(parameter.ContentType))
            parameter.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";


        // Passes 10000 for both trailing arguments, while every other request in this class passes
        // 0 and 0.
        return request("CallService", parameter, ref,10000,10000);
    }

    /**
     * Returns the uploaded object's address without its query string on success, and null on any
     * failure; each early exit logs a reason first.
     */
    public final String uploadFileToOss(GetOSSAuthorizeParameter parameter){
        // Both paths are required, and TextUtils.isEmpty treats null and the empty string alike.
        if(TextUtils.isEmpty(parameter.OSSFilePath) || TextUtils.isEmpty(parameter.LocalFilePath)){
            Log.i("NetPadCloudAuthService", "BKP file entry fail. (Parameter is empty)");
            return null;
        }

        // Checked before any network call, so a missing local file costs no presign request.
        File file = new File(parameter.LocalFilePath);
        if (!file.exists()) {
            Log.i("NetPadCloudAuthService", "BKP file entry fail. (File is not exist)");
            return null;
        }
        // The caller's parameter is sent unchanged to GetUploadPresignedUrl to obtain the upload
        // address and headers.
        OperatingResult<GetOSSAuthorizeResult> authorizeReusltObj = request("GetUploadPresignedUrl",parameter,
                new TypeReference<OperatingResult<GetOSSAuthorizeResult>>(){},0,0);

        // A missing reply and a failed or empty reply are logged separately, so the service's
        // error code appears whenever it did answer.
        if (authorizeReusltObj == null) {
            Log.i("NetPadCloudAuthService", "BKP file entry fail. (Authorize empty)");
            return null;
        }
        if (!authorizeReusltObj.isSuccess() || authorizeReusltObj.Result == null) {
            Log.i("NetPadCloudAuthService", "BKP file entry fail. Authorize error: " + authorizeReusltObj.ErrorCode);
            return null;
        }

        // The upload request is built by hand rather than through request, because its target is
        // the presigned address from the reply, not the service URL.
        RequestBuilder requestBuilder = RequestBuilder.create();
        requestBuilder.url = authorizeReusltObj.Result.Url;
        // The headers come from the authorization reply and are added before applyHeaders receives
        // the builder.
        requestBuilder.addHeaders(authorizeReusltObj.Result.getHeaders());
        // The builder is stored on requestBuilder and also passed to applyHeaders, and build() below
        // reads that stored builder. The body's media type is null, so OkHttp adds no Content-Type
        // of its own; any content type comes only from the returned headers.
        requestBuilder.applyHeaders(requestBuilder.requestBuilder = new Request.Builder().url(requestBuilder.url).put(RequestBody.create(file, null)));

        // PUT the file to the presigned URL
        boolean uploadResult;
        // try-with-resources closes the Response on every path; execute blocks the calling thread,
        // and Android rejects network calls on the main thread.
        try (Response response = requestBuilder.getClient().newCall(requestBuilder.requestBuilder.build()).execute()) {
            if (!response.isSuccessful()) {
                Log.e("OKHttp", "OSS file upload error, Code: " + response.code());
                // The raw headers map is checked for a key entry before reading it, so a missing
                // map or entry only skips that log line.
                Map headers = requestBuilder.headers;
                if (headers != null && headers.containsKey("key")) {
                    Log.e("OKHttp", "OSS file upload error, Key: " + (String) requestBuilder.headers.get("key"));
                }
            }
            // isSuccessful is true only for HTTP status 200 to 299, so any other code counts as a
            // failed upload.
            uploadResult = response.isSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
            uploadResult = false;
        }

        if (uploadResult) {
            String url = authorizeReusltObj.Result.Url;
            // Only the part before the first ? is kept, for example P/dir/a.bkp?x=1 becomes
            // P/dir/a.bkp; an address with no ? is returned unchanged.
            int index = url.indexOf("?");
            if (index != -1) {
                url = url.substring(0, url.indexOf("?"));
            }
            Log.i("NetPadCloudAuthService", "BKP file entry success => " + url);
            return url;
        }

        return null;
    }
}
