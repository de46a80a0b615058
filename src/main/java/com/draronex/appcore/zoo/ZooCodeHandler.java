/*
 * Handles the PIN request in two stages. On the calling thread it checks the login and reads the
 * whole payload. If the session is invalid, the front end gets a zoo message and the diagnosis
 * context is unlocked, with no reply frame. Otherwise an executor task calls the cloud and sends
 * the reply frame from that task's thread. buildFrame produces the error replies.
 */
package com.draronex.appcore.zoo;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.ZooDispatchHandler;
import com.draronex.appcore.diagnosis.message.ZooMessage;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.GetVPINServiceParameter;
import com.draronex.dcloud.models.GetVPINServiceResult;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.common.DeviceUtils;
import com.draronex.diagnostic.common.PacketBytes;

import java.io.UnsupportedEncodingException;

/**
 * Selector 6: asks the cloud for a vehicle PIN code. The payload holds the algorithm number, the
 * VIN and the random code as strings, then the seed bytes. The reply is flag 0 followed by the PIN
 * bytes, or a flag and an error text ending in a zero byte, like EmulateHandler's frames.
 */
public final class ZooCodeHandler extends ZooHandler {
    @Override
    public final void handle(PacketBytes.ByteReader reader) {
        // serviceName is only set when the state object is first created; later calls reuse the
        // same object.
        if (this.message.cloudServiceState == null) {
            this.message.cloudServiceState = new ZooMessage.CloudServiceState();
            this.message.cloudServiceState.serviceName = "GetVPIN";
        }
        OperatingResult<LoginServiceResult> login = this.appContext.packageLoader.loginResult;
        // A positive ErrorCode or a missing Result counts as no session.
        if (login == null || login.ErrorCode > 0 || login.Result == null) {
            this.message.cloudServiceState.code = 20004;
            this.message.cloudServiceState.subCode = 0;
            this.message.cloudServiceState.subCodeText = "session invalid";
            // This path answers by unlocking the diagnosis context under key 65532, not by sending
            // a reply frame. It then asks for a login so that a later request can succeed.
            this.diagnosisContext.unlockWithKey(65532);
            ((ZooDispatchHandler) this.responder).sendText(JSON.toJSONString(this.message));
            this.appContext.packageLoader.loginIfExpired();
            return;
        }
        final GetVPINServiceParameter parameter = new GetVPINServiceParameter();
        parameter.SessionID = login.Result.SessionID;
        parameter.CultureInfo = "en-US";
        parameter.SerialNo = DeviceUtils.getSerialNo(this.appContext.context);
        // The read order has to match the payload: algorithm number, VIN and random code as
        // strings, then the seed bytes. All reading is done before submit, so the task never
        // touches the reader.
        parameter.AlgNo = reader.readString("UTF-8");
        parameter.VinCode = reader.readString("UTF-8");
        parameter.RandomCode = reader.readString("UTF-8");
        parameter.vSeed = reader.readBytes();
        // The cloud call runs off the calling thread, and the reply frame is sent from the
        // executor thread.
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                NetPadCloudAuthService service = new NetPadCloudAuthService(
                        appContext.clientConfig.state.profile.getModelProfile().getCloudPadServiceUri());
                OperatingResult<GetVPINServiceResult> result = service.getVpin(parameter);
                byte[] payload;
                // No result at all gives flag 3 with "GetVPIN 20001(N/A)". An error such as
                // ErrorCode 7 gives flag 3 with "GetVPIN 20002(7)". A result without a PIN gives
                // flag 1 with "GetVPIN 20003".
                if (result == null) {
                    payload = buildFrame(3, "GetVPIN 20001(N/A)");
                } else if (result.ErrorCode > 0 || result.Result == null) {
                    payload = buildFrame(3, "GetVPIN 20002(" + result.ErrorCode + ")");
                } else if (result.Result.Pin == null) {
                    payload = buildFrame(1, "GetVPIN 20003");
                } else {
                    // A 4-byte PIN becomes a 5-byte payload: 0, then the four PIN bytes.
                    payload = new byte[result.Result.Pin.length + 1];
                    payload[0] = 0;
                    System.arraycopy(result.Result.Pin, 0, payload, 1, result.Result.Pin.length);
                }
                link.setPayload(payload);
                // Uses the same reply key, 65530, as the status and info selectors.
                link.getHeader().getFixedHeader().setKey(65530);
                ((ZooDispatchHandler) responder).sendReply(link);
            }
        });
    }

    // One flag byte, the UTF-8 message, a terminating zero byte.
    public static byte[] buildFrame(int flags, String msg) {
        // If encoding fails, the text stays empty and the frame is just the flag byte and the zero
        // byte.
        byte[] data = new byte[0];
        try {
            data = msg.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        // The extra two bytes are the flag byte and the terminator; the last byte keeps its
        // initial zero. Flag 3 with "AB" gives 3, 65, 66, 0.
        byte[] frame = new byte[data.length + 2];
        // The mask keeps only the low byte of flags, so 259 would be sent as 3.
        frame[0] = (byte) (flags & 255);
        System.arraycopy(data, 0, frame, 1, data.length);
        return frame;
    }
}
