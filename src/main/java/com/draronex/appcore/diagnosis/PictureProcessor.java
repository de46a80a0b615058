/*
 * Shows a picture. onRequest stores the packet, reads a prompt and an image path from its payload,
 * and sends them with the header title as a JSON PictureMessage with code 26. handleInput answers
 * the stored packet only for keys 0 and 65532, setting the key as the selected index. Other keys
 * return false and send nothing. onStart and onStop clear the stored packet.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.PictureMessage;
import com.draronex.diagnostic.common.PacketBytes.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

public final class PictureProcessor extends BaseProcessor {
    public PictureProcessor(DiagnosisSession context) {
        super(context, 26);
    }

    @Override
    public final void onStart(int param) {
        request = null;
    }

    @Override
    public final void onStop(int param) {
        request = null;
    }

    @Override
    public final void onRequest(DAVMServiceClient davm,
        Packet packet, DAVMNotification notification) {
        request = packet;
        PictureMessage message = new PictureMessage();
        message.title = packet.getHeader().getTitle();
        ByteReader reader = new ByteReader();
        reader.data = packet.getPayload();
        reader.position = packet.getPayloadOffset();
        try {
            message.prompt = reader.readString("UTF-8");
            // If reading the prompt fails, the path stays null, and the message is still sent with
            // whatever was read.
            message.path = reader.readString("UTF-8");
        } catch(Exception e) {
            e.printStackTrace();
        }
        sendMessage(JSON.toJSONString(message), 26);
    }

    @Override
    public final void onDummyRequest(DavmServiceClient davm,
        Packet packet, DummyDAVMNotification notification) {
        onRequest(null, packet, null);
    }

    @Override
    public final boolean handleInput(UserInput input) {
        int key = input.key;
        // only keys 0 and 65532 close the picture
        if(key != 0
            && key != 65532) {
            return false;
        }
        // Only the selected index changes; the stored packet goes back with its original payload.
        request.getHeader().getFixedHeader()
            .setSelectedIndex(input.key);
        sendResponse(request);
        return true;
    }
    public Packet request;
}
