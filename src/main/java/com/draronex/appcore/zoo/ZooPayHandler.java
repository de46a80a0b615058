/*
 * Runs cloud payment and PIN requests for a diagnosis session on a background executor. It answers
 * the requester with a binary reply and, on some paths, also a JSON status message. handle checks
 * that a login result exists, reads a 16-bit action code and a UTF-8 parameter (inline JSON or a
 * path to a JSON file), stores them on one reused CloudTask and submits it. CloudTask.run switches
 * on the action: 0 queries the price and picks a payment path, 1–3 request a PIN and its order or
 * state, 101 and 103 open and close a trade, 102 and 104 reply with a cancel text, and 105 polls a
 * QR-code trade. Values left on the task by earlier actions (query parameter, trade ID, request
 * ID, QR text) are read by later ones, so actions 1–3, 101, 103 and 105 depend on an earlier
 * action 0.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.ZooDispatchHandler;
import com.draronex.appcore.diagnosis.message.ZooMessage;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.AdvanceQueueAlgServiceParameter;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PayServiceParameter;
import com.draronex.dcloud.models.PayServiceResult;
import com.draronex.dcloud.models.StringServiceParameter;
import com.draronex.dcloud.models.StringServiceResult;
import com.draronex.diagnostic.common.PacketBytes.ByteReader;
import app.archive.FileUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * handle does only checks and parameter reading on the caller's thread; every cloud call happens
 * in CloudTask on executor.
 */
public final class ZooPayHandler extends ZooHandler {
    /**
     * Holds one request's inputs plus results kept between actions; a single instance is reused
     * for every submission from handle, so fields a call does not rewrite keep the values of the
     * previous one.
     */
    public final class CloudTask implements Runnable {
        /**
         * sessionId and payAccount are copied from the login result only for actions 0–3; actions
         * above 100 reuse whatever the last such call stored.
         */
        public String sessionId;
        public String payAccount;
        /**
         * Set from the parameter string for actions above 100; only action 103 reads it.
         */
        public String cardAccount;
        /**
         * JSON for actions 0–3, parsed into a different parameter type per action.
         */
        public String payParameterJson;
        /**
         * Set by action 0 when a QR code is issued, and sent by action 105 to poll that trade's
         * state.
         */
        public String qrcodeText;
        /**
         * Cleared by action 0, then set to "000000" for a free item, to the ID returned by
         * BeginTrade, or to the ID reported by the QR state poll; action 1 sends it as the pay ID.
         */
        public String tradeId;

        public int action;
        /**
         * Set by a successful action 1 and sent as the request ID by actions 2 and 3.
         */
        public String requestId;

        /**
         * Parsed by action 0; its SubSys is reused by every later PIN and trade request, so action
         * 0 must have run first.
         */
        public PayServiceParameter.QueryPinPriceParameter queryParameter;
        /**
         * Kept from action 0 so beginTrade can charge the queried price.
         */
        public OperatingResult<PayServiceResult.QueryPinPriceResult> lastQueryResult;

        /**
         * Serializes the shared message object to JSON and sends it as text, separate from the
         * binary reply held in link.
         */
        public final void sendMessage(){
            ((ZooDispatchHandler) responder).sendText(JSON.toJSONString(message));
        }

        /**
         * Stamps code into the fixed header key of link and sends it; callers run sendResult
         * first, because sendResult resets link and writes the payload.
         */
        public final void finishWithCode(int code){
            link.getHeader().getFixedHeader().setKey(code);
            ((ZooDispatchHandler) responder).sendReply(link);
        }

        // 负载: 状态码(2字节) + 文本 + '\0' + 文本 + '\0'
        public final void sendResult(int code, String message) {
            // An empty or null message becomes "", so the payload is then two code bytes followed
            // by two zero bytes.
            if(TextUtils.isEmpty(message)) {
                message = "";
            }

            byte[] text = null;
            try {
                text = message.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException ignored) {

            }

            // Two code bytes plus two copies of the text, each with a terminator; for "ok" that is
            // 2 + 2 * (2 + 1) = 8 bytes.
            byte[] payload = new byte[2 + 2 * ((null == text ? 0 : text.length) + 1)];

            // The code is written big-endian and cut to 16 bits: 404 (0x0194) gives 0x01 then
            // 0x94.
            payload[0] = (byte)((0xFF00 & code) >> 8);
            payload[1] = (byte)(0xFF & code);

            // Reached only if UTF-8 encoding threw; the body then holds two empty strings.
            if(null == text) {
                payload[2] = 0;
                payload[3] = 0;
            }
            else {
                System.arraycopy(text, 0, payload, 2, text.length);
                payload[2 + text.length] = 0;

                // The second copy starts right after the first terminator, so "ok" yields o, k, 0,
                // o, k, 0 after the code bytes.
                System.arraycopy(text, 0,  payload, 2 + text.length + 1, text.length);
                payload[2 + text.length + 1 + text.length] = 0;
            }

            link.reset();
            link.getHeader().getFlags().setStatus(0x11);
            link.setPayload(payload);
        }

        /**
         * Opens a trade for the price from the last action 0 query and closes it at once as not
         * canceled. It replies success with the trade ID only if both calls succeed and EndTrade
         * reports IsOK.
         */
        public final void beginTrade(NetPadCloudAuthService cloudService, String account, String payType) {
            PayServiceParameter.BeginTradeParameter beginParam = new PayServiceParameter.BeginTradeParameter();
            beginParam.Amount = lastQueryResult.Result.Price;
            beginParam.CultureInfo = "en-US";
            beginParam.PayAccount = account;
            beginParam.PayType = payType;
            beginParam.SessionID = sessionId;
            beginParam.SubSys = queryParameter.SubSys;

            OperatingResult<StringServiceResult> beginResult = cloudService.beginTrade(beginParam);
            // Each cloud call gets up to three attempts: the first call, then the loop retries
            // while the result is null and stops after two more.
            int retry = 2;
            int failCounter = 2;
            while(null == beginResult) {
                beginResult = cloudService.beginTrade(beginParam);
                if(null != beginResult) {
                    break;
                }

                if(0 >= --retry) {
                    break;
                }
            }

            // A result still null after all attempts is reported with state code 20001; a positive
            // ErrorCode below uses 20002 and carries the service's own code and message.
            if(null == beginResult) {
                sendResult(404, "connection lost for BeginTrade");
                finishWithCode(65532);

                message.msgType = 3;
                message.cloudServiceState.code = 20001;
                message.cloudServiceState.subCode = 0;
                message.cloudServiceState.subCodeText = "connection lost";

                sendMessage();
                return;
            }

            if(0 < beginResult.ErrorCode) {
                sendResult(404, "BeginTrade (" + beginResult.ErrorCode + ")");
                finishWithCode(65532);

                message.msgType = 3;
                message.cloudServiceState.code = 20002;
                message.cloudServiceState.subCode = beginResult.ErrorCode;
                message.cloudServiceState.subCodeText = beginResult.Message;
                sendMessage();
                return;
            }

            // The ID returned by BeginTrade is kept on the task and becomes the key for EndTrade.
            tradeId = ((StringServiceResult)beginResult.Result).String;
            PayServiceParameter.EndTradeParameter endParameter = new PayServiceParameter.EndTradeParameter();
            endParameter.Canceled = false;
            endParameter.Message = "";
            endParameter.TradeId = tradeId;
            endParameter.CultureInfo = "en-US";
            endParameter.SessionID = sessionId;

            OperatingResult<BooleanServiceResult> endResult  = cloudService.endTrade(endParameter);
            while(null == endResult) {
                endResult = cloudService.endTrade(endParameter);
                if(null != endResult) {
                    break;
                }

                if(0 >= --failCounter) {
                    break;
                }
            }

            if(null == endResult) {
                sendResult(404, "connection lost for EndTrade");
                finishWithCode(65532);

                message.msgType =  3;
                message.cloudServiceState.code = 20001;
                message.cloudServiceState.subCode = 0;
                message.cloudServiceState.subCodeText = "connection lost";
            }
            else if(0 < endResult.ErrorCode || !endResult.Result.IsOK) {
                sendResult(404, "EndTrade (" + endResult.ErrorCode + ")");
                finishWithCode(65532);

                message.msgType = 3;
                message.cloudServiceState.code = 20002;
                message.cloudServiceState.subCode = endResult.ErrorCode;
                message.cloudServiceState.subCodeText = endResult.Message;
            }
            else {
                // Success returns without sending the JSON message; only the failure branches
                // reach sendMessage below.
                sendResult(0, "EndTrade (" + tradeId + ")");
                finishWithCode(65530);
                return;
            }

            sendMessage();
        }

        @Override
        public final void run() {
            // A new service client is built on each run from the model profile's cloud pad service
            // URI.
            NetPadCloudAuthService cloudService = new NetPadCloudAuthService(appContext.clientConfig.state.profile.getModelProfile().getCloudPadServiceUri());
            switch (action) {
                // 查询价格
                case 0: {
                    // Clearing tradeId first means that after a failed query, action 1 sends a
                    // null pay ID rather than an older one.
                    tradeId = null;
                    queryParameter = JSON.parseObject(payParameterJson, PayServiceParameter.QueryPinPriceParameter.class);
                    // CultureInfo and SessionID from the caller's JSON are overwritten with fixed
                    // or session values.
                    queryParameter.CultureInfo = "en-US";
                    queryParameter.SessionID = sessionId;
                    lastQueryResult = cloudService.queryPinPrice(queryParameter);

                    message.cloudServiceState.serviceName = "QueryPrice";
                    // Null means no response; the reply is sent first, and the task then waits one
                    // second before filling and sending the JSON message.
                    if (null == lastQueryResult) {
                        sendResult(404, "connection lost");
                        finishWithCode(65532);

                        try {
                            Thread.sleep(1000);
                        }
                        catch (final Exception ignored) {

                        }

                        message.msgType = 3;
                        message.cloudServiceState.code = 20001;
                        message.cloudServiceState.subCode = 0;
                        message.cloudServiceState.subCodeText = "connection lost";
                    }
                    else if (0 < lastQueryResult.ErrorCode) {
                        sendResult(404, "QueryPinPrice (" + lastQueryResult.ErrorCode + ")");
                        finishWithCode(65532);

                        message.msgType = 3;
                        message.cloudServiceState.code = 20002;
                        message.cloudServiceState.subCode = lastQueryResult.ErrorCode;
                        message.cloudServiceState.subCodeText = lastQueryResult.Message;
                    }
                    else if (0 >= lastQueryResult.Result.Price) {
                        tradeId = "000000";
                        sendResult(0, tradeId);
                        finishWithCode(65530);
                        return;
                    }
                    else if (lastQueryResult.Result.Balance >= lastQueryResult.Result.Price) {
                        message.msgType = 4;
                        message.payInformation = new ZooMessage.PayInformation();
                        message.payInformation.amount = lastQueryResult.Result.Balance;
                        message.payInformation.goodName = queryParameter.SubSys;
                        message.payInformation.price = lastQueryResult.Result.Price;
                        message.payInformation.title = "Question";
                    }
                    else {
                        // Otherwise a QR code for the full price is requested and offered beside a
                        // card option in a type 5 message; the QR text is kept for action 105.
                        PayServiceParameter.GetPinQrcodeParameter qrcodeParameter = new PayServiceParameter.GetPinQrcodeParameter();
                        qrcodeParameter.Amount = lastQueryResult.Result.Price;
                        qrcodeParameter.CultureInfo = "en-US";
                        qrcodeParameter.SessionID = sessionId;
                        qrcodeParameter.SubSys = queryParameter.SubSys;
                        OperatingResult<PayServiceResult.GetPinQrcodeResult> qrcodeResult = cloudService.getPinQrcode(qrcodeParameter);

                        // On these two failures only the binary reply goes out, because the branch
                        // returns before the shared sendMessage call.
                        if (null == qrcodeResult) {
                            sendResult(404, "connection lost for GetPinQrcode");
                            finishWithCode(65532);
                        }
                        else if (0 < qrcodeResult.ErrorCode) {
                            sendResult(404, "GetPinQrcode (" + qrcodeResult.ErrorCode + ")");
                            finishWithCode(65532);
                        }
                        else {
                            qrcodeText = qrcodeResult.Result.Qrcode;
                            message.msgType = 5;
                            message.payMechanism = new ZooMessage.PayMechanism();
                            message.payMechanism.goodName = queryParameter.SubSys;
                            message.payMechanism.price = lastQueryResult.Result.Price;
                            message.payMechanism.amount = lastQueryResult.Result.Balance;
                            message.payMechanism.mechanisms = new ZooMessage.PayMechanism.Mechanism[2];
                            message.payMechanism.mechanisms[0] = new ZooMessage.PayMechanism.Mechanism();

                            message.payMechanism.mechanisms[0].payType = "WEIXIN";
                            message.payMechanism.mechanisms[0].qrcode = qrcodeResult.Result.Qrcode;
                            message.payMechanism.mechanisms[0].qrcodeImage = qrcodeResult.Result.ImageCode;

                            message.payMechanism.mechanisms[1] = new ZooMessage.PayMechanism.Mechanism();
                            message.payMechanism.mechanisms[1].payType = "CARD";

                            sendMessage();
                        }

                        // 释放二维码图片数据
                        if(null != qrcodeResult && null != qrcodeResult.Result) {
                            qrcodeResult.Result.ImageCode = null;
                            qrcodeResult.Result = null;
                        }
                        return;
                    }

                    sendMessage();
                    return;
                }

                // 获取PIN
                case 1: {
                    // Action 1 combines the caller's JSON with the trade ID and SubSys left by
                    // action 0.
                    AdvanceQueueAlgServiceParameter.VWPinParameter vwParameter = JSON.parseObject(payParameterJson, AdvanceQueueAlgServiceParameter.VWPinParameter.class);
                    vwParameter.PayId = tradeId;
                    vwParameter.SubSys = queryParameter.SubSys;
                    vwParameter.CultureInfo = "en-US";
                    vwParameter.SessionID = sessionId;

                    OperatingResult<StringServiceResult> vwResult = cloudService.getVWPin(vwParameter);
                    message.cloudServiceState.serviceName = "GetVWPin";
                    if (null == vwResult) {
                        sendResult(404, "connection lost");
                        finishWithCode(65532);

                        message.msgType = 3;
                        message.cloudServiceState.code = 20001;
                        message.cloudServiceState.subCode = 0;
                        message.cloudServiceState.subCodeText = "connection lost";
                    }
                    else if (0 >= vwResult.ErrorCode) {
                        requestId = ((StringServiceResult)vwResult.Result).String;
                        sendResult(0, JSON.toJSONString(vwResult.Result));
                        finishWithCode(65530);
                        return;
                    }
                    else {
                        sendResult(404, "GetVWPin (" + vwResult.ErrorCode + ")");
                        finishWithCode(65532);

                        message.msgType = 3;
                        message.cloudServiceState.code = 20002;
                        message.cloudServiceState.subCode = vwResult.ErrorCode;
                        message.cloudServiceState.subCodeText = vwResult.Message;
                    }

                    sendMessage();
                    return;
                }

                // 获取PIN订单
                case 2: {
                    // Actions 2 and 3 build the same parameter type from the caller's JSON and the
                    // requestId saved by action 1, and differ only in the service they call.
                    AdvanceQueueAlgServiceParameter.VWPinStateParameter vwOrderParameter = JSON.parseObject(payParameterJson, AdvanceQueueAlgServiceParameter.VWPinStateParameter.class);
                    vwOrderParameter.RequestID = requestId;
                    vwOrderParameter.SubSys = queryParameter.SubSys;
                    vwOrderParameter.CultureInfo = "en-US";
                    vwOrderParameter.SessionID = sessionId;

                    OperatingResult<?> vwOrderResult = cloudService.getVWPinOrder(vwOrderParameter);
                    message.cloudServiceState.serviceName = "GetVWPinOrder";
                    if (null == vwOrderResult) {
                        sendResult(404, "connection lost");
                        finishWithCode(65532);

                        message.msgType = 3;
                        message.cloudServiceState.code = 20001;
                        message.cloudServiceState.subCode = 0;
                        message.cloudServiceState.subCodeText = "connection lost";
                    }
                    else if (0 >= vwOrderResult.ErrorCode) {
                        sendResult(0, JSON.toJSONString(vwOrderResult.Result));
                        finishWithCode(65530);
                        return;
                    }
                    else {
                        sendResult(404, "GetVWPinOrder (" + vwOrderResult.ErrorCode + ")");
                        finishWithCode(65532);

                        message.msgType = 3;
                        message.cloudServiceState.code = 20002;
                        message.cloudServiceState.subCode = vwOrderResult.ErrorCode;
                        message.cloudServiceState.subCodeText = vwOrderResult.Message;
                    }

                    sendMessage();
                    return;
                }

                // 查询PIN状态
                case 3: {
                    AdvanceQueueAlgServiceParameter.VWPinStateParameter vwStateParameter = JSON.parseObject(payParameterJson, AdvanceQueueAlgServiceParameter.VWPinStateParameter.class);
                    vwStateParameter.RequestID = requestId;
                    vwStateParameter.SubSys = queryParameter.SubSys;
                    vwStateParameter.CultureInfo = "en-US";
                    vwStateParameter.SessionID = sessionId;

                    OperatingResult<?> vwStateResult = cloudService.getVWPinState(vwStateParameter);

                    message.cloudServiceState.serviceName = "GetVWPinState";
                    if (null == vwStateResult) {
                        sendResult(404, "connection lost");
                        finishWithCode(65532);

                        message.msgType = 3;
                        message.cloudServiceState.code = 20001;
                        message.cloudServiceState.subCode = 0;
                        message.cloudServiceState.subCodeText = "connection lost";
                    }
                    else if (0 >= vwStateResult.ErrorCode) {
                        sendResult(0, JSON.toJSONString(vwStateResult.Result));
                        finishWithCode(65530);
                        return;
                    }
                    else {
                        sendResult(404, "GetVWPinState (" + vwStateResult.ErrorCode + ")");
                        finishWithCode(65532);

                        message.msgType = 3;
                        message.cloudServiceState.code = 20002;
                        message.cloudServiceState.subCode = vwStateResult.ErrorCode;
                        message.cloudServiceState.subCodeText = vwStateResult.Message;
                    }

                    sendMessage();
                    return;
                }

                // 查询二维码交易状态
                case 105: {
                    StringServiceParameter qrcodeStateParameter = new StringServiceParameter();
                    qrcodeStateParameter.CultureInfo = "en-US";
                    qrcodeStateParameter.SessionID = sessionId;
                    qrcodeStateParameter.String = qrcodeText;

                    OperatingResult<PayServiceResult.GetTradeStateByQrcodeResult> qrcodeStateResult = cloudService.getTradeStateByQrcode(qrcodeStateParameter);
                    int failCounter = 2;
                    // Same three-attempt retry as in beginTrade while the poll returns null.
                    while(null == qrcodeStateResult) {
                        qrcodeStateResult = cloudService.getTradeStateByQrcode(qrcodeStateParameter);
                        if(null != qrcodeStateResult) {
                            break;
                        }

                        if(0 >= --failCounter) {
                            break;
                        }
                    }

                    message.cloudServiceState.serviceName = "GetTradeStateByQrcode";
                    if (null == qrcodeStateResult) {
                        sendResult(404, "connection lost for GetTradeStateByQrcode");
                        finishWithCode(65532);

                        message.msgType = 3;
                        message.cloudServiceState.code = 20001;
                        message.cloudServiceState.subCode = 0;
                        message.cloudServiceState.subCodeText = "connection lost";
                    }
                    else if (0 >= qrcodeStateResult.ErrorCode) {
                        String state = qrcodeStateResult.Result.Status;
                        tradeId = qrcodeStateResult.Result.TradeId;
                        // Only CANCELED and TIMEOUT (failure) and COMPLETED (success) send a
                        // binary reply; for any status the task then sends a type 6 message
                        // carrying it.
                        switch (state) {
                            case "CANCELED":
                            case "TIMEOUT": {
                                sendResult(404, "Trade state: " + state);
                                finishWithCode(65532);
                                break;
                            }

                            case "COMPLETED": {
                                sendResult(0, "ok");
                                finishWithCode(65530);
                            }
                        }

                        message.tradeState = state;
                        message.msgType = 6;
                    }
                    else if (25 == qrcodeStateResult.ErrorCode) {
                        // wait paying
                        message.tradeState = "PENDING";
                        message.msgType = 6;
                    }
                    else {
                        sendResult(404, "GetTradeStateByQrcode (" + qrcodeStateResult.ErrorCode + ")");
                        finishWithCode(65532);

                        message.msgType = 3;
                        message.cloudServiceState.code = 20002;
                        message.cloudServiceState.subCode = qrcodeStateResult.ErrorCode;
                        message.cloudServiceState.subCodeText = qrcodeStateResult.Message;
                    }

                    sendMessage();
                    return;
                }

                case 101: {
                    // Action 101 opens and closes a trade on the login serial number held in
                    // payAccount.
                    beginTrade(cloudService, payAccount, "DRARONEX");
                    return;
                }

                case 102: {
                    // Actions 102 and 104 only reply with a failure text; no cloud call is made.
                    sendResult(404, "User canceled");
                    finishWithCode(65532);
                    return;
                }

                case 103: {
                    // Action 103 does the same with the card account passed as this request's
                    // parameter.
                    beginTrade(cloudService, cardAccount, "CARD");
                    return;
                }

                case 104: {
                    sendResult(404, "Pay canceled");
                    finishWithCode(65532);
                    return;
                }
            }
        }
    }

    /**
     * One task instance is shared by every request, so its fields carry state from one action to
     * the next.
     */
    public CloudTask pendingTask = new CloudTask();

    @Override
    public final void handle(ByteReader reader) {
        // cloudServiceState is created once and then reused, so each reply overwrites the previous
        // code fields.
        if (null == message.cloudServiceState) {
            message.cloudServiceState = new ZooMessage.CloudServiceState();
        }

        OperatingResult<?> sessionState = appContext.packageLoader.loginResult;
        // A missing login result, a positive ErrorCode or a null Result all count as an invalid
        // session: state code 20004 is sent and the diagnosis session is cleared before returning.
        if (null == sessionState || 0 < sessionState.ErrorCode || null == sessionState.Result) {
            message.cloudServiceState.code = 20004;
            message.cloudServiceState.subCode = 0;
            message.cloudServiceState.subCodeText = "session invalid";

            diagnosisContext.reportCode(65532);
            ((ZooDispatchHandler) responder).sendText(JSON.toJSONString(message));

            // 会话无效，清除诊断会话
            appContext.packageLoader.clearSession();
            return;
        }

        int action = reader.readUint16();
        // Only actions 0–3 and 101–105 pass; for example 50 or 106 is rejected with code 65532 and
        // nothing is submitted.
        if ((action > 3 && action < 101) || action < 0 || action > 105) {
            diagnosisContext.reportCode(65532);
            return;
        }

        pendingTask.action = action;
        String payParameter = reader.readString("UTF-8");
        // For actions above 100 the string is taken as the card account even when empty, and the
        // session fields are not refreshed.
        if (action > 100) {
            pendingTask.cardAccount = payParameter;
            executor.submit(pendingTask);
            return;
        }
        else if (TextUtils.isEmpty(payParameter)) {
            link.getHeader().getFixedHeader().setKey(65532);
            link.setPayload(new byte[]{'p', 'a', 'r', 'a', 'm', 'e', 't', 'e', 'r', 'i', 'n', 'v', 'a', 'l', 'i', 'd', '\0'});
            ((ZooDispatchHandler) responder).sendReply(link);
            return;
        }
        else if(payParameter.startsWith("/")){
            File p2jFile = new File(payParameter);
            if(p2jFile.exists()) {
                payParameter = FileUtils.readFileToString(p2jFile, "UTF-8");
            }
        }

        pendingTask.payParameterJson = payParameter;
        // The login result supplies the session ID and the serial number used later as the pay
        // account.
        LoginServiceResult loginResult = (LoginServiceResult)sessionState.Result;
        pendingTask.sessionId = loginResult.SessionID;
        pendingTask.payAccount = loginResult.SerialNo;
        executor.submit(pendingTask);
    }
}
