/*
 * Turns a DAVM table packet into a grid message for the UI and routes the user's picks back to the
 * session. onRequest reads column headers, cell strings and buttons from the payload in that fixed
 * order, builds a ShelfMessage and sends it as JSON with code 32. handleInput stores a selected
 * row or focused cell in the atomic fields, then forwards any key still present to the session,
 * using the column count of the packet kept from onRequest. onStart resets the selection to -1 but
 * keeps existing focus counters.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.GridMessage;
import com.draronex.appcore.diagnosis.message.ShelfMessage;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;

import app.bluetooth2.Packet;

import java.util.concurrent.atomic.AtomicInteger;

public final class DataGridStep extends BaseProcessor {
    /**
     * The counters are created lazily in onStart and reused across restarts; handleInput
     * overwrites them from the UI's values.
     */
    public AtomicInteger focusRow;
    public AtomicInteger focusCol;
    public AtomicInteger selectedIndex;

    /**
     * Set by onRequest and cleared by onStart and onStop; handleInput reads its table's column
     * count when forwarding a key.
     */
    public Packet response;

    public BaseProcessor.UserInput request;

    public DataGridStep(DiagnosisSession context) {
        super(context, 32);
    }

    @Override
    public void onStart(int code) {
        response = null;
        if (focusRow == null) {
            focusRow = new AtomicInteger(0);
        }
        if (focusCol == null) {
            focusCol = new AtomicInteger(0);
        }
        // -1 means no row is chosen; this is reset on every start, while focus row and column
        // carry over.
        if (selectedIndex == null) {
            selectedIndex = new AtomicInteger(-1);
        } else {
            selectedIndex.set(-1);
        }
    }

    @Override
    public void onStop(int code) {
        response = null;
    }

    @Override
    public void onRequest(DAVMServiceClient client, Packet response, DAVMNotification notification) {
        this.response = response;
        ShelfMessage message = new ShelfMessage();
        message.title = CommonUtils.escapeString(response.getInfo().getTitle());

        int columnCount = response.getInfo().getTable().getColumnCount();
        int rowCount = response.getInfo().getTable().getItemCount();

        message.focus = response.getInfo().getTable().getFocus();

        // Each read advances position, so headers, then cells, then buttons must be read in
        // exactly this order to stay aligned with the payload.
        PacketBytes.ByteReader reader = new PacketBytes.ByteReader();
        reader.data = response.getPayload();
        reader.position = response.getPayloadOffset();

        boolean hasTitle = false;
        GridMessage.GridRow headerRow = new GridMessage.GridRow();
        headerRow.cols = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            // Every header cell is preceded by a 16-bit value that is read and discarded only to
            // move past it.
            reader.readUint16();

            String text = CommonUtils.escapeString(reader.readString("UTF-8"));
            // One non-empty header is enough to emit the header row, e.g. headers "" and "Value"
            // give hasTitle true.
            if (!TextUtils.isEmpty(text)) {
                hasTitle = true;
            }
            headerRow.cols[i] = text;
        }

        int offset;
        // With a header row, data rows shift down by one: rowCount 3 gives an array of 4 with data
        // rows at indices 1 to 3.
        if (hasTitle) {
            message.rows = new GridMessage.GridRow[rowCount + 1];
            message.rows[0] = headerRow;
            offset = 1;
        } else {
            message.rows = new GridMessage.GridRow[rowCount];
            offset = 0;
        }

        for (int i = 0; i < rowCount; i++) {
            GridMessage.GridRow row = new GridMessage.GridRow();
            row.cols = new String[columnCount];
            for (int j = 0; j < columnCount; j++) {
                row.cols[j] = CommonUtils.escapeString(reader.readString("UTF-8"));
            }
            message.rows[i + offset] = row;
        }

        // The button count is a 16-bit value that sits right after the last cell string.
        int buttonCount = reader.readUint16();

        message.buttons = new DTCMessage.ButtonItem[buttonCount];
        for (int i = 0; i < buttonCount; i++) {
            DTCMessage.ButtonItem item = new DTCMessage.ButtonItem();
            item.text = reader.readString("UTF-8");
            item.mask = reader.readByte();
            item.key = i; // keys are the indices of them
            message.buttons[i] = item;
        }

        String json = message.toJsonString();
        context.uiMessage.setBody(json);
        context.uiMessage.setCode(32);
        context.notifyListener();
    }

    @Override
    public void onDummyRequest(DavmServiceClient client, Packet response, DummyDAVMNotification notification) {
        onRequest(null, response, null);
    }

    @Override
    public boolean handleInput(BaseProcessor.UserInput params) {
        request = params;
        // Key -1 carries a selected row in values[0]; key -2 with exactly two values carries a
        // focused row and column. Integer.valueOf throws NumberFormatException on non-numeric
        // text.
        if (params.values != null && params.values.length > 0) {
            if (params.key == -1) {
                selectedIndex.set(Integer.valueOf(params.values[0]));
                request.consumeKey();
            } else if (params.key == -2 && params.values.length == 2) {
                focusRow.set(Integer.valueOf(params.values[0]));
                focusCol.set(Integer.valueOf(params.values[1]));
                request.consumeKey();
            }
        }

        if (request.hasKey()) {
            // Key 65532 goes to unlockWithKey alone; any other key goes to unlockUsedByCds with
            // the column count and the selected index, which is -1 if nothing was chosen since
            // start.
            if (request.key == 65532) {
                context.unlockWithKey(request.key);
            } else {
                context.unlockUsedByCds(request.key, response.getInfo().getTable().getColumnCount(), selectedIndex.get());
            }
            request.consumeKey();
        }
        // Every input is reported as handled, whether or not a key was forwarded.
        return true;
    }
}
