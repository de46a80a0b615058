/*
 * Handles an unlock prompt by forwarding the payload string to the listener with code 67.
 * Depending on the fixed-header flag, it then unlocks at once or waits for user input. request,
 * messageModel and pendingKey are shared between onRequest, handleInput and unlockWithKey. onStart
 * and onStop leave all three untouched.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import android.util.Log;

import com.draronex.diagnostic.common.PacketBytes.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.bluetooth2.Packet;
import app.pelnezo.DavmServiceClient;


import io.netty.buffer.ByteBufUtil;

public final class UnlockHandler extends BaseProcessor {
    public Packet request;
    /**
     * Flag from the last request. 1 takes the immediate-unlock path (the code's own comment says
     * auto unlock); any other value waits for handleInput.
     */
    public int messageModel;
    public UserInput pendingKey;

    public UnlockHandler(DiagnosisSession diagnosisContext) {
        super(diagnosisContext, 67);
    }

    @Override
    public final void onStart(int code) {

    }

    @Override
    public final void onStop(int code) {

    }

    @Override
    public final void onDummyRequest(DavmServiceClient serviceClient, Packet packet, DummyDAVMNotification dummyNotification) {
        this.onRequest(null, packet, null);
    }

    @Override
    public final void onRequest(DAVMServiceClient serviceClient, Packet packet, DAVMNotification notification) {

        this.request = packet;
        this.messageModel = packet.getHeader().getFixedHeader().getFlag();
        Log.d("PT_JUI", "message model: " + this.messageModel);
        ByteReader reader = new ByteReader();
        byte[] payload = packet.getPayload();
        int payloadOffset = packet.getPayloadOffset();
        reader.data = payload;
        reader.position = payloadOffset;
        // Read with readString's default charset rather than an explicit UTF-8, and sent to the
        // listener as raw text, not JSON.
        String content = reader.readString();
        diagnosisContext.message.setBody(content);
        diagnosisContext.message.setCode(67);
        diagnosisContext.notifyListener();

        // Model 1 unlocks right away; when no key is pending, that goes through the 65529 path in
        // unlockWithKey.
        switch (this.messageModel)
        {
            case 1: //自动解锁
                this.unlockWithKey(messageModel);
                break;
            case 0://需要用户输入
            default:
                break;

        }
    }

    @Override
    public final boolean handleInput(UserInput input) {
        // While messageModel is 1, the input is only stored; otherwise it is processed at once.
        this.pendingKey = input;
        if (this.messageModel != 1)
            this.unlockWithKey(0);
        return true;
    }

    public final void unlockWithKey(int messageModel) {
        // Model 1 without a stored key unlocks the session with 65529, logged as KEY_NONE. It
        // returns early, so messageModel stays 1.
        if (this.pendingKey == null && messageModel == 1) {
            Log.d("PT_JUI", "unlock KEY_NONE...");
            this.diagnosisContext.unlockWithKey(65529);
            return;
        }
        if (this.pendingKey == null)
            return;

        // Key 65532, logged as KEY_ESC, unlocks the session directly instead of sending the
        // packet.
        if(this.pendingKey.key == 65532) {
            Log.d("PT_JUI", "unlock KEY_ESC...");
            this.diagnosisContext.unlockWithKey(65532);
        } else {
            Log.d("PT_JUI", "unlock key " + this.pendingKey.key);
            Packet packet = this.request;
            int status = this.pendingKey.key;
            String[] strings = this.pendingKey.values;

            // All values are encoded together into the payload; a null encoding keeps the
            // request's original payload.
            if (strings != null && strings.length > 0) {
                byte[] payload = BaseProcessor.encodeStrings(strings, null);
                if (payload != null) {
                    packet.setPayload(payload);
                }
            }
            packet.getHeader().getFixedHeader().setKey(status);
            packet.writeTo(diagnosisContext.buffer);
            diagnosisContext.parameter.setMessageTime(new Date());
            diagnosisContext.parameter.setMessageContent(ByteBufUtil.getBytes(diagnosisContext.buffer));

            diagnosisContext.sendDavmRequest();
        }

        // Reset after either branch, so a later call with model 0 and no new input does nothing.
        this.pendingKey = null;
        this.messageModel = 0;
    }
}
