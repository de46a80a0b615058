/*
 * Turns a table frame into a JSON grid for the listener and sends the user's key back by
 * re-serialising the same frame. onRequest keeps the frame, reads one row of three UTF-8 strings
 * for each item in the command's count, and posts the JSON with code 2. handleInput writes into
 * that stored frame, so it must run after onRequest and before the next start or stop clears it.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import com.draronex.appcore.diagnosis.message.GridMessage;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import app.bluetooth2.Packet;
import app.pelnezo.DavmServiceClient;

import io.netty.buffer.ByteBufUtil;

/**
 * General table
 * ****/

public final class GridHandler extends BaseProcessor {

    /**
     * Frame from the latest onRequest; handleInput sets the chosen key in it and resends it, so it
     * is null after start, after stop and before the first request.
     */
    public Packet frame;

    public GridHandler(DiagnosisSession context) { super(context, 2); }

    @Override
    public final void onStart(int mode) {
        this.frame = null;
    }

    @Override
    public final void onStop(int mode) {
        this.frame = null;
    }

    @Override
    public final void onRequest(DAVMServiceClient davm, Packet frame, DAVMNotification request) {
        this.frame = frame;
        GridMessage message = new GridMessage();
        message.title = CommonUtils.escapeString(frame.getHeader().getTitle());

        // 获取表格的行数
        int rowIndexSize = frame.getHeader().getCommand().getItemCount();
        message.rows = new GridMessage.GridRow[rowIndexSize];

        PacketBytes.ByteReader reader = new PacketBytes.ByteReader();
        reader.data = frame.getPayload();
        reader.position = frame.getPayloadOffset();
        for (int i = 0; i < rowIndexSize; ++i) {
            GridMessage.GridRow rowItem;
            try {
                rowItem = new GridMessage.GridRow();
                rowItem.cols = new String[3];
                for (int j = 0; j < 3; ++j) {
                    // All strings come from one reader position, so a failed read leaves
                    // message.rows[i] null and the next row starts wherever the reader stopped.
                    rowItem.cols[j] = CommonUtils.escapeString(reader.readString("UTF-8"));
                }
                message.rows[i] = rowItem;
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        String content = message.toJsonString();
        this.context.message.setBody(content);
        this.context.message.setCode(2);
        this.context.notifyListener();
    }

    @Override
    public final void onDummyRequest(DavmServiceClient davm, Packet frame, DummyDAVMNotification cloud) {
        // onRequest never uses the client or notification, so the dummy path passes null for both.
        this.onRequest(null, frame, null);
    }

    @Override
    public final boolean handleInput(UserInput input) {
        this.frame.getHeader().getCommand().setKey(input.key);
        // The frame is serialised into the shared session buffer first, and those bytes are then
        // copied into the request parameter, so this order must hold.
        this.frame.writeTo(this.context.buffer);
        this.context.parameter.setMessageTime(new Date());
        this.context.parameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
        this.context.sendDavmRequest();
        return true;
    }

}
