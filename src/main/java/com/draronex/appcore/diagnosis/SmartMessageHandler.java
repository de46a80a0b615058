/*
 * Shows a list of items with progress, read from each request, and answers every request at once
 * with a key that the user's last input may supply. handleInput only stores that input. onRequest
 * posts the list as JSON with code 34, then replies with the stored key, or with 65529 when none
 * is waiting. onStart must run first, because it creates the SmartMessage that every request
 * reuses.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.SmartMessage;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

public final class SmartMessageHandler
extends BaseProcessor {
    public SmartMessage smartMessage = null;
    /**
     * The last input stored by handleInput; onRequest uses its key only while hasKey() holds, and
     * consumes it.
     */
    public UserInput pendingReply;

    @Override
    public final void onStart(int mask) {
        this.context.prepareReportInfo();
        if (this.smartMessage == null) {
            this.smartMessage = new SmartMessage();
            return;
        }
    }

    @Override
    public final void onStop(int reason) {
    }

    @Override
    public final void onRequest(DAVMServiceClient davmServiceClient, Packet packet, DAVMNotification davmNotification) {
        this.smartMessage.title = packet.getHeader().getTitle();
        // The item count comes from the header's first-index field. The payload holds the button
        // text and a state byte, then for each item five strings, a state byte and two uint32
        // values.
        int itemCount = packet.getHeader().getBody().getFirstIndex();
        PacketBytes.ByteReader byteReader = new PacketBytes.ByteReader();
        byteReader.data = packet.getPayload();
        byteReader.position = packet.getPayloadOffset();
        this.smartMessage.bottomBtnText = byteReader.readString("UTF-8");
        this.smartMessage.bottomBtnState = byteReader.readByte();
        this.smartMessage.items = new SmartMessage.SmartItem[itemCount];
        for (int i = 0; i < itemCount; ++i) {
            try {
                this.smartMessage.items[i] = new SmartMessage.SmartItem();
                this.smartMessage.items[i].flag = byteReader.readString("UTF-8");
                this.smartMessage.items[i].name = CommonUtils.escapeString(byteReader.readString("UTF-8"));
                this.smartMessage.items[i].result = CommonUtils.escapeString(byteReader.readString("UTF-8"));
                this.smartMessage.items[i].status = byteReader.readString("UTF-8");
                this.smartMessage.items[i].button = byteReader.readString("UTF-8");
                this.smartMessage.items[i].btnState = byteReader.readByte();
                // The uint32 is cast to int, so values above Integer.MAX_VALUE turn negative;
                // 4294967295 becomes -1.
                this.smartMessage.items[i].total = (int)byteReader.readUint32();
                this.smartMessage.items[i].current = (int)byteReader.readUint32();
            }
            catch (Exception exception) {
                // A read failure ends the loop; only the items read in full are kept.
                exception.printStackTrace();
                // The array shrinks to the i items read in full, so the JSON has no null entries.
                this.smartMessage.items = java.util.Arrays.copyOf(this.smartMessage.items, i);
                break;
            }
        }
        String json = JSON.toJSONString(this.smartMessage);
        this.context.uiMessage.setBody(json);
        this.context.uiMessage.setCode(34);
        this.context.postMessage();
        int key = 65529;
        UserInput pending = this.pendingReply;
        if (pending != null && pending.hasKey()) {
            key = pending.key;
            pending.consumeKey();
        }
        // The reply is sent even when parsing stopped early.
        this.context.sendReply(key, 0, 0);
    }

    @Override
    public final boolean handleInput(UserInput userInput) {
        // Negative keys are consumed and dropped, so they never replace a waiting reply.
        if (userInput.key < 0) {
            userInput.consumeKey();
            return true;
        }
        this.pendingReply = userInput;
        return true;
    }

    @Override
    public final void onDummyRequest(DavmServiceClient dummyServiceClient, Packet packet, DummyDAVMNotification dummyDAVMNotification) {
        this.onRequest(null, packet, null);
    }

    public SmartMessageHandler(DiagnosisSession diagnosisSession) {
        super(diagnosisSession, 34);
    }
}
