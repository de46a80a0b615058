/*
 * Shows a trouble-code list built from a DAVM table packet and sends the user's button press back
 * as a reply packet. onRequest parses items, button labels and per-item masks from the payload
 * into a DTCMessage, stores it on the session and sends it to the UI as JSON with code 9.
 * handleInput writes the chosen row and the pressed key into the kept packet's table, serializes
 * the packet into the session buffer and sends it. Both methods are synchronized on the step, so a
 * reply cannot be built while the same packet and message are being parsed.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;

import io.netty.buffer.ByteBufUtil;

import app.bluetooth2.Packet;

import java.util.Date;

public final class DtcReadStep extends BaseProcessor {
    /**
     * Both live from onRequest until onStop or the next onStart clears them; handleInput ignores
     * input while the packet is null.
     */
    public Packet response;
    public DTCMessage message;

    public DtcReadStep(DiagnosisSession context) {
        super(context, 9);
    }

    @Override
    public void onStart(int code) {
        response = null;
        message = null;
    }

    @Override
    public void onStop(int code) {
        response = null;
        message = null;
    }

    @Override
    public synchronized void onRequest(DAVMServiceClient client, Packet response, DAVMNotification notification) {
        // The message object is reused across requests within one start, while its items and
        // buttons are rebuilt each time.
        if (message == null) {
            message = new DTCMessage();
        }
        this.response = response;
        message.title = response.getInfo().getTitle();
        int itemCount = response.getInfo().getTable().getItemCount();
        message.items = new DTCMessage.DTCItem[itemCount];

        PacketBytes.ByteReader reader = new PacketBytes.ByteReader();
        reader.data = response.getPayload();
        reader.position = response.getPayloadOffset();

        // Each item is four strings in order: name, text, state, help. A failure is printed and
        // the loop goes on, leaving that slot with whatever fields were read before it.
        for (int i = 0; i < itemCount; i++) {
            try {
                message.items[i] = new DTCMessage.DTCItem();
                message.items[i].name = reader.readString("UTF-8");
                message.items[i].text = reader.readString("UTF-8");
                message.items[i].state = reader.readString("UTF-8");
                message.items[i].help = reader.readString("UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Five label strings follow the items: the first is skipped and the rest are custom names
        // for erase, freeze, user1 and user2, read whether or not those buttons are enabled.
        int buttons = response.getInfo().getTable().getButtonFlags();
        reader.readString("UTF-8");
        String customerErase = reader.readString("UTF-8");
        String customerFreeze = reader.readString("UTF-8");
        String customerUser1 = reader.readString("UTF-8");
        String customerUser2 = reader.readString("UTF-8");
        // Resetting every button to null means a flag cleared since the last request drops that
        // button from the message.
        message.erase = message.freeze = message.user1 = message.user2 = message.reportbtn = null;

        // 0x3E covers bits 1 to 5; each set bit adds one button with a fixed key and a default
        // label when the custom one is empty. For example, flags 0x06 yield erase (65521) and
        // freeze (65525), both disabled.
        if ((buttons & 0x3E) > 0) {
            if ((buttons & 0x02) > 0) {
                message.erase = new DTCMessage.ButtonItem();
                message.erase.key = 65521;
                message.erase.text = TextUtils.isEmpty(customerErase) ? "Erase" : customerErase;
                message.erase.enabled = false;
            }
            if ((buttons & 0x04) > 0) {
                message.freeze = new DTCMessage.ButtonItem();
                message.freeze.key = 65525;
                message.freeze.text = TextUtils.isEmpty(customerFreeze) ? "Freeze" : customerFreeze;
                message.freeze.enabled = false;
            }
            if ((buttons & 0x08) > 0) {
                message.user1 = new DTCMessage.ButtonItem();
                message.user1.key = 65504;
                message.user1.text = TextUtils.isEmpty(customerUser1) ? "Button1" : customerUser1;
                message.user1.enabled = false;
            }
            if ((buttons & 0x10) > 0) {
                message.user2 = new DTCMessage.ButtonItem();
                message.user2.key = 65505;
                message.user2.text = TextUtils.isEmpty(customerUser2) ? "Button2" : customerUser2;
                message.user2.enabled = false;
            }
            if ((buttons & 0x20) > 0) {
                // This label is read only when its bit is set, so every later read depends on this
                // flag; it is the only button created enabled.
                String customerReport = reader.readString("UTF-8");
                message.reportbtn = new DTCMessage.ButtonItem();
                message.reportbtn.key = 65506;
                message.reportbtn.text = TextUtils.isEmpty(customerReport) ? "reportbtn" : customerReport;
                message.reportbtn.enabled = true;
            }
        }

        // Two bytes per item and two per extra entry are read and discarded to reach the mask
        // bytes.
        for (int i = 0; i < itemCount; i++) {
            reader.readByte();
            reader.readByte();
        }

        for (int i = 0; i < response.getInfo().getTable().getExtraCount(); i++) {
            reader.readByte();
            reader.readByte();
        }

        // In mask mode 1, one unsigned byte per item is read, e.g. byte 0xF0 gives 240; in any
        // other mode every item's mask is 0 and nothing is read.
        for (int i = 0; i < itemCount; i++) {
            int mask = 0;
            if (response.getInfo().getTable().getMaskMode() == 1) {
                mask = reader.readByte() & 0xFF;
            }
            message.items[i].btnMask = mask;
        }

        // Stored on the session before the UI is notified, so the session holds the same message
        // the UI receives.
        context.dtcMessage = message;
        context.uiMessage.setBody(JSON.toJSONString(message));
        context.uiMessage.setCode(9);
        context.notifyListener();
    }

    @Override
    public void onDummyRequest(DavmServiceClient client, Packet response, DummyDAVMNotification notification) {
        onRequest(null, response, null);
    }

    @Override
    public synchronized boolean handleInput(BaseProcessor.UserInput params) {
        // Negative keys, and any input before a packet has arrived, return true without sending
        // anything.
        if (params.key < 0 || response == null) {
            return true;
        }

        if (params.values != null && params.values.length > 0) {
            // For keys 65504, 65505 and 65525, the row index in values[0] becomes the table
            // selection; 65525 also copies that row's name into context.appFolder. Other keys send
            // only the result code.
            switch (params.key) {
                case 65504:
                case 65505:
                    response.getInfo().getTable().setSelected(Integer.valueOf(params.values[0]));
                    break;
                case 65525:
                    response.getInfo().getTable().setSelected(Integer.valueOf(params.values[0]));
                    context.appFolder = message.items[Integer.valueOf(params.values[0])].name;
                    break;
            }
        }
        // The pressed key becomes the table's result code; the whole packet is then written into
        // the shared buffer, whose bytes are copied into the request content before sending.
        response.getInfo().getTable().setResultCode(params.key);
        response.writeTo(context.buffer);
        context.parameter.setMessageTime(new Date());
        context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
        context.sendDavmRequest();
        return true;
    }
}
