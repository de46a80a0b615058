/*
 * Builds a JSON VersionMessage of name/value pairs and buttons from a version-info packet, hands
 * it to the listener with code 8 and stores it on diagnosisContext. The user's choice is then sent
 * back in the same packet. onRequest takes title, count, flags and button mode from the header and
 * reads the payload strictly in sequence, so the button texts must follow the items. handleInput
 * needs a prior onRequest because it rewrites the stored request. onStart and onStop clear both
 * fields.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.VersionMessage;
import com.draronex.diagnostic.common.PacketBytes.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.bluetooth2.Packet;
import app.datastream3.DataStreamStateHelper;
import app.pelnezo.DavmServiceClient;


import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.List;

public final class VersionInfoHandler extends BaseProcessor {
    public Packet request;

    /**
     * Reused between requests until onStart or onStop clears it; items and buttons are replaced
     * each time.
     */
    public VersionMessage versionMessage;

    public VersionInfoHandler(DiagnosisSession diagnosisContext) {
        super(diagnosisContext, 8);
    }

    @Override
    public final void onStart(int code) {
        this.request = null;
        this.versionMessage = null;
    }

    @Override
    public final void onStop(int code) {
        this.request = null;
        this.versionMessage = null;
    }

    @Override
    public final void onDummyRequest(DavmServiceClient serviceClient, Packet packet, DummyDAVMNotification dummyNotification) {
        onRequest(null, packet, null);
    }

    @Override
    public final void onRequest(DAVMServiceClient serviceClient, Packet packet, DAVMNotification notification) {
        // A running data stream, tracked in the shared static DataStreamStateHelper flag, is
        // marked stopped before the page is shown.
        if (DataStreamStateHelper.streamRunning) {
            DataStreamStateHelper.streamRunning = !DataStreamStateHelper.streamRunning;
            boolean isStreamRunning = DataStreamStateHelper.streamRunning;
        }
        this.request = packet;
        if (this.versionMessage == null) {
            versionMessage = new VersionMessage();
            versionMessage.items = null;
        }

        this.versionMessage.title = this.request.getHeader().getTitle();
        List<DTCMessage.ButtonItem> buttonItems = new ArrayList<>();

        // Any positive fixed-header flag makes the items selectable.
        this.versionMessage.canSelectItem = this.request.getHeader().getFixedHeader().getFlag() > 0;

        int count = this.request.getHeader().getDetail().getCount();
        this.versionMessage.items = new VersionMessage.VersionItem[count];
        ByteReader byteReader = new ByteReader();
        byte[] payload = this.request.getPayload();
        int payloadOffset = this.request.getPayloadOffset();
        byteReader.data = payload;
        byteReader.position = payloadOffset;

        // Each item is two UTF-8 strings, name then value. A failed read leaves that slot null
        // with no trace, and the next item reads from wherever the reader stopped.
        for (int i = 0; i < count; i++) {
            try {
                VersionMessage.VersionItem versionItem = new VersionMessage.VersionItem();
                versionItem.name = byteReader.readString("UTF-8");
                versionItem.value = byteReader.readString("UTF-8");

                this.versionMessage.items[i] = versionItem;
            } catch (Exception ex) {

            }
        }

        // Bit 0 of the detail flags adds a stream button with key 65504, and bit 1 adds a more
        // button with key 65505. Their texts follow the items in that order. Example: flags 3
        // reads the stream text first, then the more text.
        int tail = this.request.getHeader().getDetail().getFlags();

        boolean moreItems = (tail & 2) > 0;
        boolean showStreamItem = (tail & 1) > 0;

        if (showStreamItem) {
            DTCMessage.ButtonItem confirmStreamItem = new DTCMessage.ButtonItem();
            confirmStreamItem.text = byteReader.readString("UTF-8");
            confirmStreamItem.mask = 0;
            confirmStreamItem.enabled = true;
            confirmStreamItem.key = 65504;
            buttonItems.add(confirmStreamItem);
        }
        if (moreItems) {
            DTCMessage.ButtonItem moreButtonItem = new DTCMessage.ButtonItem();
            moreButtonItem.text = byteReader.readString("UTF-8");
            moreButtonItem.mask = 0;
            moreButtonItem.enabled = true;
            moreButtonItem.key = 65505;
            buttonItems.add(moreButtonItem);
        }

        int buttonMode = this.request.getHeader().getDetail().getButtonMode();
        DTCMessage.ButtonItem item;

        // A positive button mode adds an OK button with key 65530 plus a Cancel button; otherwise
        // only an OK button is added. In both cases the last button gets key 65532.
        if (buttonMode > 0) {
            item = new DTCMessage.ButtonItem();
            item.text = "R.text.OK";
            item.mask = 0;
            item.enabled = true;
            item.key = 65530;
            buttonItems.add(item);

            item = new DTCMessage.ButtonItem();
            item.text = "R.text.Cancel";
        } else {
            item = new DTCMessage.ButtonItem();
            item.text = "R.text.OK";
        }
        item.mask = 0;
        item.enabled = true;
        item.key = 65532;
        buttonItems.add(item);
        // Always true here, since the last button is added unconditionally.
        if (buttonItems.size() > 0) {
            this.versionMessage.buttons = new DTCMessage.ButtonItem[buttonItems.size()];
            buttonItems.toArray(this.versionMessage.buttons);
            buttonItems.clear();
        }

        this.diagnosisContext.versionMessage = this.versionMessage;
        this.diagnosisContext.message.setBody(JSON.toJSONString(this.versionMessage));
        this.diagnosisContext.message.setCode(8);
        this.diagnosisContext.notifyListener();
    }

    @Override
    public final boolean handleInput(UserInput input) {
        // When present, the first value is parsed as an integer into the detail value; a
        // non-numeric string makes Integer.valueOf throw.
        boolean hasFocusItem = input.values != null && input.values.length > 0;
        if (hasFocusItem) {
            this.request.getHeader().getDetail().setValue(Integer.valueOf(input.values[0]));

        }

        // The key is stored as the detail result before the whole packet is written into the
        // shared buffer and sent.
        this.request.getHeader().getDetail().setResult(input.key);

        this.request.writeTo(diagnosisContext.buffer);
        diagnosisContext.parameter.setMessageTime(new Date());
        diagnosisContext.parameter.setMessageContent(ByteBufUtil.getBytes(diagnosisContext.buffer));

        diagnosisContext.sendDavmRequest();
        return true;
    }
}
