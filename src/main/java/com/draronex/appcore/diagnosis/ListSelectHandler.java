/*
 * Shows a list-selection prompt and sends back which entries the user picked. onStart creates the
 * reusable listMessage that onRequest fills, so onRequest must run between onStart and onStop,
 * which drops it. The reply reuses the request's header, followed by a selection count and one
 * 16-bit slot per entry.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.ListMessage;
import com.draronex.diagnostic.common.PacketBytes.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.bluetooth2.Packet;
import app.pelnezo.DavmServiceClient;


import io.netty.buffer.ByteBufUtil;

public final class ListSelectHandler extends BaseProcessor {
    public Packet request;
    /**
     * Reused across requests; its title, items and maxSelectedNum are replaced on each onRequest.
     */
    public ListMessage listMessage;

    public ListSelectHandler(DiagnosisSession diagnosisContext) {
        super(diagnosisContext, 13);
    }

    @Override
    public final void onStart(int code) {
        this.request = null;
        if (null == this.listMessage) {
            this.listMessage = new ListMessage();
        }
    }

    @Override
    public final void onStop(int code) {
        this.listMessage = null;
        this.request = null;
    }

    @Override
    public final void onDummyRequest(DavmServiceClient serviceClient, Packet packet, DummyDAVMNotification dummyNotification) {
        this.onRequest(null, packet, null);
    }

    @Override
    public final void onRequest(DAVMServiceClient serviceClient, Packet packet, DAVMNotification notification) {
        this.request = packet;

        this.listMessage.title = this.request.getHeader().getTitle();
        int count = this.request.getHeader().getDetail().getCount();
        this.listMessage.items = new String[count];
        ByteReader byteReader = new ByteReader();
        byte[] payload = this.request.getPayload();
        int payloadOffset = this.request.getPayloadOffset();
        byteReader.data = payload;
        byteReader.position = payloadOffset;
        // Reads count UTF-8 strings. A failed read prints its trace and leaves that entry null,
        // and the loop continues from the reader's current position.
        for (int i = 0; i < count; i++)
        {
            try
            {
                listMessage.items[i] = byteReader.readString("UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // A 16-bit maximum selection count follows the items in the payload.
        listMessage.maxSelectedNum = byteReader.readUint16();
        String content = JSON.toJSONString(listMessage);
        diagnosisContext.message.setBody(content);
        diagnosisContext.message.setCode(13);
        diagnosisContext.notifyListener();
    }

    @Override
    public final boolean handleInput(UserInput input) {
        int selectNum = 0;
        int status = input.key;
        // Negative keys return true without sending anything.
        if (status < 0) {
            return true;
        }
        int[] values = input.getIntValues();
        if (values == null || values.length == 0) {
            // nothing selected: reply with an empty selection and cancel
            values = new int[listMessage.items.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = 0;
            }
            selectNum = 0;
            status = 65532;
        } else {
            // Counts entries with a positive value; zero or negative entries count as not
            // selected.
            for (int v : values) {
                if (v > 0) {
                    selectNum++;
                }
            }
        }

        this.request.getHeader().getFixedHeader().setKey(status);
        // Only the header is written, not the original payload, so the count and slots below form
        // the whole body.
        this.request.getHeader().writeHeader(this.diagnosisContext.buffer);
        this.diagnosisContext.buffer.writeShort(selectNum);
        // Selected slots are renumbered 1, 2, 3 in list order, and every slot is written as a
        // short. Example: values {0, 5, 3} give selectNum 2 and the shorts 2, 0, 1, 2.
        for (int i = 1, j = 0; j < values.length; j++) {
            if (values[j] > 0) {
                values[j] = i++;
            }
            this.diagnosisContext.buffer.writeShort(values[j]);
        }
        diagnosisContext.parameter.setMessageTime(new Date());
        diagnosisContext.parameter.setMessageContent(ByteBufUtil.getBytes(diagnosisContext.buffer));

        diagnosisContext.sendDavmRequest();
        return true;
    }
}
