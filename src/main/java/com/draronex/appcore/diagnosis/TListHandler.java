/*
 * Turns a list frame into JSON items of text, help and status, posts them with code 35, then
 * blanks the message so no strings are held between frames. The message object and byte reader are
 * reused across frames. The frame is kept so handleInput can write the selected key into it and
 * resend it.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import com.draronex.appcore.diagnosis.message.TListMessage;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import app.bluetooth2.Packet;
import app.pelnezo.DavmServiceClient;

import io.netty.buffer.ByteBufUtil;

/**
 * Table list(以列表种类显示)
 * * *
 */

public final class TListHandler extends BaseProcessor {

    public TListMessage listMessage;

    /**
     * Reused across frames; its data and position are reset from each new frame before reading.
     */
    public PacketBytes.ByteReader reader;

    public Packet frame;

    public TListHandler(DiagnosisSession context) {
        super(context, 35);
    }

    @Override
    public final void onStart(int mode) {
        this.frame = null;
        this.listMessage = null;
    }

    @Override
    public final void onStop(int mode) {
        this.frame = null;
        this.listMessage = null;
    }

    @Override
    public final void onRequest(DAVMServiceClient davm, Packet frame, DAVMNotification request) {
        if (this.listMessage == null) {
            this.listMessage = new TListMessage();
        }

        this.frame = frame;
        this.listMessage.title = frame.getHeader().getTitle();
        int size = frame.getHeader().getCommand().getItemCount();
        this.listMessage.items = new TListMessage.Item[size];

        if (this.reader == null) {
            this.reader = new PacketBytes.ByteReader();
        }
        this.reader.data = frame.getPayload();
        this.reader.position = frame.getPayloadOffset();
        TListMessage.Item item;
        for (int i = 0; i < size; i++) {
            // An item is stored before its fields are read. A failed read ends the loop; only the
            // items read in full are kept.
            try {
                this.listMessage.items[i] = (item = new TListMessage.Item());
                item.text = CommonUtils.escapeString(this.reader.readString("UTF-8"));
                item.help = CommonUtils.escapeString(this.reader.readString("UTF-8"));
                // Status is read as an unsigned byte, so 0xFF becomes 255 rather than -1.
                item.status = this.reader.readByte() & 0xFF;
            } catch (Exception err) {
                err.printStackTrace();
                this.listMessage.items = java.util.Arrays.copyOf(this.listMessage.items, i);
                break;
            }
        }

        this.context.message.setBody(this.listMessage.toJsonString());
        this.context.message.setCode(35);
        this.context.notifyListener();

        // After posting, the title and every item are cleared; the items array keeps its length
        // but holds only nulls until the next frame replaces it.
        this.listMessage.title = null;
        for (int i = 0; i < this.listMessage.items.length; i++) {
            try {
                this.listMessage.items[i].text = null;
                this.listMessage.items[i].help = null;
                this.listMessage.items[i] = null;
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    @Override
    public final void onDummyRequest(DavmServiceClient davm, Packet frame, DummyDAVMNotification cloud) {
        this.onRequest(null, frame, null);
    }

    @Override
    public final boolean handleInput(UserInput input) {
        // Negative keys are reported as handled, but nothing is sent.
        if (input.key < 0) {
            return true;
        }

        // Uses the frame stored by onRequest: the key goes into the command header, the frame is
        // serialised into the session buffer, and those bytes become the request content.
        this.frame.getHeader().getCommand().setKey(input.key);
        this.frame.writeTo(this.context.buffer);
        this.context.parameter.setMessageTime(new Date());
        this.context.parameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
        this.context.sendDavmRequest();
        return true;
    }

}
