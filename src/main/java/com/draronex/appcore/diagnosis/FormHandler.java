/*
 * Shows a form whose layout arrives as JSON in the request payload and returns the user's values
 * on the same packet. onRequest keeps the packet and posts the title and parsed layout with code
 * 42. handleInput needs that kept packet: for key 65532 it only unlocks the context; for any other
 * key it rewrites the key and payload and sends the packet.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.FormMessage;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;


import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

import io.netty.buffer.ByteBufUtil;

public final class FormHandler
extends BaseProcessor {
    public Packet response;

    @Override
    public final void onStart(int mask) {
    }

    @Override
    public final void onStop(int reason) {
    }

    @Override
    public final void onRequest(DAVMServiceClient davmServiceClient, Packet packet, DAVMNotification davmNotification) {
        this.response = packet;
        String title = packet.getHeader().getTitle();
        PacketBytes.ByteReader byteReader = new PacketBytes.ByteReader();
        byteReader.data = packet.getPayload();
        byteReader.position = packet.getPayloadOffset();
        FormMessage formMessage = new FormMessage();
        formMessage.title = title;
        String layoutJson = byteReader.readString("UTF-8");
        // The payload holds one UTF-8 string that must parse as a FormLayout JSON object.
        formMessage.formLayout = JSON.parseObject(layoutJson, FormMessage.FormLayout.class);
        this.context.uiMessage.setBody(JSON.toJSONString(formMessage));
        this.context.uiMessage.setCode(42);
        this.context.postMessage();
    }

    @Override
    public final boolean handleInput(UserInput userInput) {
        if (userInput.key == 65532) {
            this.context.unlockWithKey(userInput.key);
        } else {
            // With no values, or when encoding returns null, the request's own payload goes back
            // unchanged.
            if (userInput.values != null && userInput.values.length > 0) {
                byte[] payload = BaseProcessor.encodeStrings(userInput.values, this.context.settings.getUserSettings().getCulture());
                if (payload != null) {
                    this.response.setPayload(payload);
                }
            }
            this.response.getHeader().getFixedHeader().setKey(userInput.key);
            // The packet is serialised before its bytes are copied, so the recorded content is
            // this reply.
            this.response.writeTo(this.context.buffer);
            this.context.parameter.setMessageTime(new Date());
            this.context.parameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
            this.context.sendDavmRequest();
        }
        return true;
    }

    @Override
    public final void onDummyRequest(DavmServiceClient dummyServiceClient, Packet packet, DummyDAVMNotification dummyDAVMNotification) {
        this.onRequest(null, packet, null);
    }

    public FormHandler(DiagnosisSession diagnosisSession) {
        super(diagnosisSession, 42);
    }
}
