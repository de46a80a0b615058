/*
 * Parses page frames from the service, publishes them to the UI listener as code 47 messages, and
 * sends user keys back by rewriting the last received frame. The fixed-header flag selects the
 * layout: 1 is a DTC page, and 0 and 2 are an initial page, with 2 adding select texts; buttons
 * follow in every case. On a DTC page handleInput sends each key at once. On the other pages it
 * stores the input as pending, and the next type 0 or 2 frame answers with it, or with 65529 when
 * nothing is pending. Text input with key 65522 is sent at once on any page.
 */
package com.draronex.appcore.diagnosis;

import android.util.Log;

import com.draronex.appcore.diagnosis.message.CommonButton;
import com.draronex.appcore.diagnosis.message.PlannedInspectionMessage;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

public final class PlannedInspectionHandler extends BaseProcessor {
    /**
     * The most recent frame; every reply rewrites its key and payload and writes it into the
     * shared context buffer.
     */
    public Packet frame;
    /**
     * Text of the last published message; starting and stopping clear it, so the first frame after
     * either is always published.
     */
    public String lastText = "";
    /**
     * Input waiting for the next type 0 or 2 frame; handleInput and the end of onRequest use it
     * under this object's lock.
     */
    public UserInput pending;
    /**
     * Page type of the last frame, -1 before any frame; handleInput sends immediately only when it
     * is 1.
     */
    public int flag = -1;

    @Override
    public final void onStart(int reason) {
        this.lastText = "";
        this.flag = -1;
    }

    @Override
    public final void onStop(int reason) {
        this.lastText = "";
        this.flag = -1;
    }

    @Override
    public final void onRequest(DAVMServiceClient client, Packet response, DAVMNotification notification) {
        this.frame = response;
        String title = response.getHeader().getTitle();
        PacketBytes.ByteReader reader = new PacketBytes.ByteReader();
        byte[] data = response.getData();
        int offset = response.getDataOffset();
        reader.data = data;
        reader.position = offset;
        PlannedInspectionMessage message = new PlannedInspectionMessage();
        message.title = title;
        int type = response.getHeader().getFixedHeader().getFlag();
        message.type = type;
        this.flag = type;
        if (type == 1) {
            PlannedInspectionMessage.DTCPage page = new PlannedInspectionMessage.DTCPage();
            message.dtcPage = page;
            // DTC page layout: a title, a uint16 DTC count, and for each DTC a code, a description
            // and a uint16 tab count; each tab is a byte type read unsigned, followed by a
            // parameter string.
            page.title = reader.readString();
            int dtcCount = reader.readUint16();
            if (dtcCount > 0) {
                message.dtcPage.dtcItems = new PlannedInspectionMessage.DTCItem[dtcCount];

                for (int index = 0; index < dtcCount; ++index) {
                    PlannedInspectionMessage.DTCItem dtcItem = new PlannedInspectionMessage.DTCItem();
                    dtcItem.code = reader.readString();
                    dtcItem.description = reader.readString();
                    int tabCount = reader.readUint16();
                    if (tabCount > 0) {
                        dtcItem.tabItems = new PlannedInspectionMessage.TabItem[tabCount];

                        for (int tabIndex = 0; tabIndex < tabCount; ++tabIndex) {
                            PlannedInspectionMessage.TabItem tabItem = new PlannedInspectionMessage.TabItem();
                            tabItem.type = reader.readByte() & 255;
                            tabItem.parameter = reader.readString();
                            dtcItem.tabItems[tabIndex] = tabItem;
                        }
                    }

                    message.dtcPage.dtcItems[index] = dtcItem;
                }
            }
        } else if (type == 0 || type == 2) {
            PlannedInspectionMessage.InitPage page = new PlannedInspectionMessage.InitPage();
            message.initPage = page;
            page.description = reader.readString();
            int tabCount = reader.readUint16();
            if (tabCount > 0) {
                message.initPage.tabItems = new PlannedInspectionMessage.TabItem[tabCount];

                for (int index = 0; index < tabCount; ++index) {
                    PlannedInspectionMessage.TabItem tabItem = new PlannedInspectionMessage.TabItem();
                    tabItem.type = reader.readByte() & 255;
                    tabItem.parameter = reader.readString();
                    message.initPage.tabItems[index] = tabItem;
                }
            }

            if (message.type == 2) {
                int selectCount = reader.readUint16();
                message.selectTexts = new String[selectCount];

                for (int index = 0; index < selectCount; ++index) {
                    message.selectTexts[index] = reader.readString();
                }
            }

            // Answer the frame with the pending input, or with the default key
            UserInput input = this.pending;
            // Key 65532 is passed to unlockUsedByCds with range 0..0 instead of being written into
            // the frame.
            if (input != null && input.key == 65532) {
                this.context.unlockUsedByCds(input.key, 0, 0);
            } else {
                if (input != null) {
                    this.frame.getHeader().getParams().setKey(input.key);
                    if (input.getIntValues() != null) {
                        byte[] payload = new byte[2];
                        // The first int value is cast to short, so only its low 16 bits are sent:
                        // 70000 becomes 4464.
                        System.arraycopy(CommonUtils.shortToBytes((short) input.getIntValues()[0]), 0, payload, 0, 2);
                        this.frame.setPayload(payload);
                    }
                } else {
                    // With no pending input, the default key goes into the fixed header, not into
                    // the params key used for an input.
                    this.frame.getHeader().getFixedHeader().setKey(65529);
                }

                // Serializes the frame into the context buffer, stores the time and the bytes on
                // context.parameter, then sends; every send in this class follows this order.
                this.frame.writeTo(this.context.buffer);
                this.context.parameter.setMessageTime(new Date());
                this.context.parameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
                this.context.sendDavmRequest();
            }

            synchronized (this) {
                // Cleared only if unchanged, so an input stored by handleInput while this reply
                // was being sent stays pending for the next frame.
                if (this.pending == input) {
                    this.pending = null;
                }
            }
        }

        // Buttons are read for every page type, after the page-specific fields; for a type other
        // than 0, 1 or 2 they are read from the start of the data.
        int buttonCount = reader.readUint16();
        if (buttonCount > 0) {
            message.buttons = new CommonButton[buttonCount];

            for (int index = 0; index < buttonCount; ++index) {
                CommonButton button = new CommonButton();
                button.text = reader.readString();
                button.state = reader.readByte() & 255;
                message.buttons[index] = button;
            }
        }

        String text = message.toString();
        // Identical frames produce the same text and are not published again.
        if (!this.lastText.equals(text)) {
            this.lastText = text;
            this.context.message.setBody(text);
            this.context.message.setCode(47);
            this.context.notifyListener();
        }

    }

    @Override
    public final synchronized boolean handleInput(UserInput input) {
        Log.d("PtPlannedInspection", input.key + " ,flag=" + this.flag);
        // Key 65522 carries text: values[0] is encoded with the user's culture setting, or sent as
        // a single zero byte when encoding yields null; without a value nothing is sent.
        if (input.key == 65522) {
            String[] values = input.values;
            if (values != null && values.length > 0) {
                String culture = this.context.settings.getUserSettings().getCulture();
                byte[] encoded = BaseProcessor.encodeString(values[0], culture);
                byte[] payload = encoded == null ? new byte[]{(byte) 0} : encoded;

                this.frame.setPayload(payload);
                this.frame.getHeader().getParams().setKey(input.key);
                this.frame.writeTo(this.context.buffer);
                this.context.parameter.setMessageTime(new Date());
                this.context.parameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
                this.context.sendDavmRequest();
            }

            return true;
        }

        // A DTC page takes keys at once, with a two-byte payload from the first int value or a
        // null payload; any other page keeps only the latest input as pending.
        if (this.flag == 1) {
            this.frame.getHeader().getParams().setKey(input.key);
            byte[] payload = null;
            if (input.getIntValues() != null) {
                payload = new byte[2];
                System.arraycopy(CommonUtils.shortToBytes((short) input.getIntValues()[0]), 0, payload, 0, 2);
            }

            this.frame.setPayload(payload);
            this.frame.writeTo(this.context.buffer);
            this.context.parameter.setMessageTime(new Date());
            this.context.parameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
            this.context.sendDavmRequest();
        } else {
            this.pending = input;
        }

        return true;
    }

    @Override
    public final synchronized void onDummyRequest(DavmServiceClient serviceClient, Packet response, DummyDAVMNotification notification) {
        this.onRequest((DAVMServiceClient) null, response, (DAVMNotification) null);
    }

    public PlannedInspectionHandler(DiagnosisSession session) {
        super(session, 47);
    }
}
