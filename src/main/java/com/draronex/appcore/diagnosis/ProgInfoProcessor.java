/*
 * Turns a programming-information frame into a list of items, sends it to the listener as JSON,
 * and sends back the user's reply. onRequest keeps the frame and fills a reused ProgMessage by
 * reading a count of items from the payload. handleInput edits that same frame, writes it into the
 * shared context buffer and sends it as a new request. It depends on onRequest having run first,
 * because onStart and onStop clear both fields.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.ProgMessage;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

import io.netty.buffer.ByteBufUtil;

/**
 * 刷写或编程信息
 */
public final class ProgInfoProcessor extends BaseProcessor {

    /**
     * The last request frame, kept so handleInput can change its header and payload and send it
     * back; it is null until onRequest runs.
     */
    public Packet frame;
    /**
     * Reused across requests; only the title and items are replaced each time.
     */
    public ProgMessage verMessage;

    public ProgInfoProcessor(DiagnosisSession session) {
        super(session, 19);
    }

    @Override
    public final void onStart(int container) {
        verMessage = null;
        frame = null;
    }

    @Override
    public final void onStop(int container) {
        verMessage = null;
        frame = null;
    }

    @Override
    public final void onRequest(DAVMServiceClient client, Packet frame, DAVMNotification notification) {
        this.frame = frame;

        if (verMessage != null) {
            verMessage.items = null;
        } else {
            verMessage = new ProgMessage();
        }

        verMessage.title = frame.getHeader().getTitle();
        final int count = frame.getHeader().getFixedHeader().getCount();
        verMessage.items = new ProgMessage.ProgItem[count];
        PacketBytes.ByteReader reader = new PacketBytes.ByteReader();
        reader.data = frame.getPayload();
        reader.position = frame.getPayloadOffset();
        // Each item is three UTF-8 strings followed by one flag byte, and its id is its index. If
        // a read fails, the array is cut down to the items already parsed: with a count of 4 and a
        // failure on the third item, the listener gets 2 items.
        for (int i = 0; i < count; i++) {
            try {
                ProgMessage.ProgItem item = new ProgMessage.ProgItem();
                item.explain = reader.readString("UTF-8");
                item.value = reader.readString("UTF-8");
                item.buttonText = reader.readString("UTF-8");
                item.flag = reader.readByte();

                item.id = i;
                verMessage.items[i] = item;
            } catch (Exception e){
                e.printStackTrace();
                verMessage.items = java.util.Arrays.copyOf(verMessage.items, i);
                break;
            }

        }
        // The message goes to the listener as JSON with code 0x0013.
        String msg = JSON.toJSONString(verMessage);
        context.message.setBody(msg);
        context.message.setCode(0x0013);
        context.notifyListener();
    }

    @Override
    public final boolean handleInput(UserInput event) {
        int subType = frame.getHeader().getFixedHeader().getSubType();
        // Only these subtypes are answered here; for any other subtype the method returns false
        // and nothing is sent.
        if (subType == 0x05 || subType == 0x06 || subType == 0x07 || subType == 0x12 || subType == 0x11 || subType == 0x13) {
            String culture = context.settings.getUserSettings().getCulture();
            int value = event.key;
            String[] args = event.values;

            if (args != null && args.length > 0) {
                // 设置文本
                byte[] payload = encodeStrings(args, culture);
                // If encodeStrings returns null, the original payload is sent back unchanged.
                if (payload != null) {
                    frame.setPayload(payload);
                }
            }

            // Both the key and the status are set to the pressed key value.
            frame.getHeader().getFixedHeader().setKey(value);

            // 更新状态
            frame.getHeader().getFixedHeader().setStatus(value);
            // The frame is written to the shared context buffer, and those bytes plus a timestamp
            // are copied into the request parameter before it is sent.
            frame.writeTo(context.buffer);

            context.parameter.setMessageTime(new Date());

            context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));

            context.sendDavmRequest();
            return true;
        }

        return false;
    }

    @Override
    public final void onDummyRequest(DavmServiceClient serviceClient, Packet frame, DummyDAVMNotification notification) {
        // onRequest never uses the client or the notification, so passing null for both is enough
        // here.
        onRequest(null, frame, null);
    }
}
