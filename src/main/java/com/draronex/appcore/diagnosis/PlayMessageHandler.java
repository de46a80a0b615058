/*
 * Turns a table packet from the DAVM service into a JSON PlayMessage for the listener, and sends
 * the user's row choice back. onRequest keeps the packet, reads column widths and alignments and
 * then the cell strings from its payload, and publishes the result with code 15. handleInput
 * writes the chosen index into that kept packet and sends it again. onStart and onStop clear the
 * packet, so input is only handled after onRequest has run.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.PlayMessage;
import com.draronex.diagnostic.common.PacketBytes.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;
import io.netty.buffer.ByteBufUtil;
import app.bluetooth2.Packet;

public final class PlayMessageHandler extends BaseProcessor {

    public Packet request;

    public PlayMessageHandler(DiagnosisSession baseContext) {
        super(baseContext, 15);
    }

    @Override
    public final void onStart(int messageCode) {
        request = null;
    }

    @Override
    public final void onStop(int messageCode) {
        request = null;
    }

    @Override
    public final boolean handleInput(UserInput input) {
        // Reuses the last received packet as the reply, so only the selected index changes before
        // its bytes are written, copied into the parameter and sent.
        request.getHeader().getTable().setSelectedIndex(input.key);
        request.writeTo(context.buffer);
        context.parameter.setMessageTime(new Date());
        context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
        context.sendDavmRequest();
        return true;
    }

    @Override
    public final void onRequest(DAVMServiceClient davmServiceClient, Packet request, DAVMNotification davmNotification) {
        this.request = request;
        final PlayMessage message = new PlayMessage();
        message.title = request.getHeader().getTitle();
        final int columnCount = request.getHeader().getTable().getColumnCount();
        final int rowCount = request.getHeader().getTable().getRowCount();
        message.columns = new PlayMessage.Column[columnCount];
        message.rows = new PlayMessage.Row[rowCount];

        final ByteReader reader = new ByteReader();
        reader.data = request.getPayload();
        reader.position = request.getPayloadOffset();
        final String ENCODING = "UTF-8";
        // Total of all column widths, used below to scale them to fractions.
        float columnWidths = 0.0F;
        for (int i = 0; i < columnCount; i++) {
            final PlayMessage.Column col = new PlayMessage.Column();
            col.widthScale = reader.readInt();
            // A zero width counts as 1. For example, widths 0, 2, 1 become 1, 2, 1 with total 4,
            // which gives 0.25, 0.5, 0.25.
            if (col.widthScale == 0) {
                col.widthScale = 1.0F;
            }
            switch (reader.readInt()) {
                // Any alignment code other than 1 or 2 falls back to LEFT.
                default:
                case 0:
                    col.alignment = PlayMessage.Alignment.LEFT;
                    break;
                case 1:
                    col.alignment = PlayMessage.Alignment.CENTER;
                    break;
                case 2:
                    col.alignment = PlayMessage.Alignment.RIGHT;
                    break;
            }
            columnWidths += col.widthScale;
            message.columns[i] = col;
        }
        // normalize the column widths so that they add up to 1
        for (int i = 0; i < columnCount; i++) {
            message.columns[i].widthScale /= columnWidths;
        }

        // Cells follow the column descriptors row by row, so this read order must match the
        // payload layout.
        for (int i = 0; i < rowCount; i++) {
            final PlayMessage.Row row = new PlayMessage.Row();
            row.cols = new String[columnCount];
            for (int j = 0; j < columnCount; j++) {
                row.cols[j] = reader.readString(ENCODING);
            }
            message.rows[i] = row;
        }

        // When the flag is not 1, selectedIndex keeps its default.
        message.notifyWhenSelectRow = request.getHeader().getFixedHeader().getFlag() == 1;
        if (message.notifyWhenSelectRow) {
            message.selectedIndex = request.getHeader().getTable().getSelectedIndex();
        }
        // Clamps to the last row: index 5 with 3 rows becomes 2, and an empty table gives -1.
        if (message.selectedIndex >= rowCount) {
            message.selectedIndex = rowCount - 1;
        }

        final String content = JSON.toJSONString(message);
        context.message.setBody(content);
        context.message.setCode(15);
        context.notifyListener();
    }

    @Override
    public final void onDummyRequest(DavmServiceClient client, Packet request, DummyDAVMNotification notification) {
        // onRequest never uses the client or notification, so passing null works.
        onRequest(null, request, null);
    }
}
