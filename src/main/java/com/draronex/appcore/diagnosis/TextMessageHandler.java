/*
 * Shows a single text from the service and sends the user's answer back. onRequest keeps the frame
 * and publishes the first string of its data with code 71. handleInput writes the chosen key, and
 * any entered strings as payload, into that frame and sends it, so a frame must have arrived
 * before any input is handled.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

import io.netty.buffer.ByteBufUtil;

public final class TextMessageHandler extends BaseProcessor {
    public Packet frame;

    @Override
    public final boolean handleInput(UserInput input) {
        // A null input is refused with false, and nothing is sent.
        if (input == null) {
            return false;
        } else {
            int key = input.key;
            String[] values = input.values;
            if (values != null && values.length > 0) {
                // When there are no values or encoding yields null, the frame is sent without
                // setPayload being called.
                byte[] payload = BaseProcessor.encodeStrings(values, null);
                if (payload != null) {
                    this.frame.setPayload(payload);
                }
            }

            // The key is set in the fixed header, then the frame is serialized into the shared
            // buffer, recorded on context.parameter and sent.
            this.frame.getHeader().getFixedHeader().setKey(key);
            this.frame.writeTo(this.context.buffer);
            this.context.parameter.setMessageTime(new Date());
            this.context.parameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
            this.context.sendDavmRequest();
            return true;
        }
    }

    @Override
    public final void onStart(int reason) {
    }

    @Override
    public final void onRequest(DAVMServiceClient client, Packet response, DAVMNotification notification) {
        this.frame = response;
        PacketBytes.ByteReader reader = new PacketBytes.ByteReader();
        byte[] data = response.getData();
        int offset = response.getDataOffset();
        reader.data = data;
        reader.position = offset;
        String text = reader.readString();
        this.context.message.setBody(text);
        this.context.message.setCode(71);
        this.context.notifyListener();
    }

    @Override
    public final void onStop(int reason) {
    }

    @Override
    public final void onDummyRequest(DavmServiceClient serviceClient, Packet response, DummyDAVMNotification notification) {
        this.onRequest((DAVMServiceClient) null, response, (DAVMNotification) null);
    }

    public TextMessageHandler(DiagnosisSession session) {
        super(session, 71);
    }
}
