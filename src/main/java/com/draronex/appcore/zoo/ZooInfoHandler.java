package com.draronex.appcore.zoo;

import com.draronex.appcore.diagnosis.ZooDispatchHandler;
import com.draronex.diagnostic.common.DeviceUtils;
import com.draronex.diagnostic.common.PacketBytes;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Selector 5: answers the program's request for the device information the cloud calls need:
 * serial number, culture and the current session id, each as UTF-8 text ending in a zero byte.
 */
public final class ZooInfoHandler extends ZooHandler {
    @Override
    public final void handle(PacketBytes.ByteReader reader) {
        String serialNo = DeviceUtils.getSerialNo(this.appContext.context);
        String culture = this.appContext.clientConfig.state.profile.getUserProfile2().getCulture();
        String sessionId = this.appContext.packageLoader.getSessionId();
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (String value : new String[]{serialNo, culture, sessionId}) {
            try {
                byte[] bytes = (value == null ? "" : value).getBytes("UTF-8");
                payload.write(bytes, 0, bytes.length);
            } catch (UnsupportedEncodingException ignored) {
            }
            payload.write(0);
        }
        this.link.setPayload(payload.toByteArray());
        this.link.getHeader().getFixedHeader().setKey(65530);
        ((ZooDispatchHandler) this.responder).sendReply(this.link);
    }
}
