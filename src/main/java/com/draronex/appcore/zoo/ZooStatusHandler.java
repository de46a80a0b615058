package com.draronex.appcore.zoo;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.ZooDispatchHandler;
import com.draronex.appcore.diagnosis.message.ZooMessage;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.common.PacketBytes;

/**
 * Selector 1: tells the program whether the cloud services can be used now. The reply payload is
 * a 2-byte big-endian state code: 0 ready, 20001 network unavailable, 20004 session invalid. The
 * same state goes to the front end as a zoo message.
 */
public final class ZooStatusHandler extends ZooHandler {
    @Override
    public final void handle(PacketBytes.ByteReader reader) {
        if (this.message.cloudServiceState == null) {
            this.message.cloudServiceState = new ZooMessage.CloudServiceState();
            this.message.cloudServiceState.serviceName = "Status";
        }
        int code = 0;
        String text = "";
        OperatingResult<LoginServiceResult> login = this.appContext.packageLoader.loginResult;
        if (!this.appContext.clientConfig.state.networkAvailable) {
            code = 20001;
            text = "network unavailable";
        } else if (login == null || login.ErrorCode > 0 || login.Result == null) {
            code = 20004;
            text = "session invalid";
            // A later request finds a fresh session.
            this.appContext.packageLoader.loginIfExpired();
        }
        this.message.cloudServiceState.code = code;
        this.message.cloudServiceState.subCode = 0;
        this.message.cloudServiceState.subCodeText = text;
        ((ZooDispatchHandler) this.responder).sendText(JSON.toJSONString(this.message));

        this.link.setPayload(new byte[]{(byte) ((code & 0xFF00) >> 8), (byte) (code & 0xFF)});
        this.link.getHeader().getFixedHeader().setKey(65530);
        ((ZooDispatchHandler) this.responder).sendReply(this.link);
    }
}
