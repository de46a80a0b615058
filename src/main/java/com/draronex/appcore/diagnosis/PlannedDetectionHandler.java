/*
 * Handles code 48: it turns an incoming menu packet into a titled list of title/text items for the
 * listener and answers with the user's selected key. onRequest must run first, because handleInput
 * edits and resends the packet it stored.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import com.draronex.appcore.diagnosis.message.PlannedDetectionMenuMessage;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;
import io.netty.buffer.ByteBufUtil;

/**
 * 定检菜单处理 (code=48)
 */
public final class PlannedDetectionHandler extends BaseProcessor {
    public Packet response;

    public PlannedDetectionHandler(DiagnosisSession session) {
        super(session, 48);
    }

    @Override
    public final void onStart(final int code) {
    }

    @Override
    public final void onStop(final int code) {
    }

    @Override
    public final void onRequest(DAVMServiceClient davmServiceClient, Packet paramsV, DAVMNotification davmNotification) {
        // Kept so that handleInput can write the selection into this same packet and send it back.
        response = paramsV;
        final String title = response.getHeader().getTitle();
        final PacketBytes.ByteReader byteReader = new PacketBytes.ByteReader();
        final byte[] bytes = response.getBytes();
        final int offset = response.getOffset();
        byteReader.data = bytes;
        byteReader.position = offset;
        final PlannedDetectionMenuMessage message = new PlannedDetectionMenuMessage();
        message.title = title;
        // Reads one pair of strings per menu item, starting at the packet's offset; a count of
        // zero leaves items null.
        final int itemCount = response.getHeader().getMenu().getItemCount();
        if (itemCount > 0) {
            message.items = new PlannedDetectionMenuMessage.MenuItem[itemCount];
            for (int i = 0; i < itemCount; i++) {
                final PlannedDetectionMenuMessage.MenuItem menuItem = new PlannedDetectionMenuMessage.MenuItem();
                menuItem.title = byteReader.readString();
                menuItem.text = byteReader.readString();
                message.items[i] = menuItem;
            }
        }
        // The body is the message's toString() text, set under code 48 on the session's shared
        // message.
        context.message.setBody(message.toString());
        context.message.setCode(48);
        context.notifyListener();
    }

    @Override
    public final boolean handleInput(final UserInput userInput) {
        // The chosen key goes into the menu selection, and the whole packet is then serialized
        // into the session buffer.
        response.getHeader().getMenu().setSelection(userInput.key);
        response.writeTo(context.buffer);
        context.parameter.setMessageTime(new Date());
        // getBytes copies the readable bytes without moving the buffer's indices, and
        // sendDavmRequest resets them after the send.
        context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
        context.sendDavmRequest();
        return true;
    }

    @Override
    public final void onDummyRequest(DavmServiceClient client, Packet packet, DummyDAVMNotification dummyDAVMNotification) {
        // onRequest uses neither the client nor the notification, so passing nulls is enough here.
        onRequest(null, packet, null);
    }
}
