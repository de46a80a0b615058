/*
 * Shows a text-entry screen built from a request and sends the entered values back on the same
 * packet. onRequest decodes labelled fields and posts them as JSON with code 31, keeping the
 * packet and a reused SInputMessage in fields. handleInput reads both fields, so it needs an
 * earlier onRequest. Confirmed input becomes a run of zero-terminated strings with key 0; every
 * other handled key replies with key 65532 and the original payload.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.draronex.appcore.diagnosis.message.SInputMessage;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;


import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.PooledByteBufAllocator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public final class InputMessageHandler
extends BaseProcessor {
    public Packet response;
    public SInputMessage inputMessage;

    @Override
    public final void onStart(int mask) {
    }

    @Override
    public final void onStop(int reason) {
    }

    @Override
    public final void onRequest(DAVMServiceClient davmServiceClient, Packet request, DAVMNotification davmNotification) {
        this.response = request;
        // The message object is reused across requests, so its fields are reset. prompt is written
        // only when the marker appears, so otherwise an earlier prompt stays.
        if (this.inputMessage != null) {
            this.inputMessage.fields = null;
        } else {
            this.inputMessage = new SInputMessage();
        }
        this.inputMessage.title = request.getHeader().getTitle();
        int itemCount = request.getHeader().getBody().getItemCount();
        this.inputMessage.fields = null;
        ArrayList fieldList = new ArrayList();
        PacketBytes.ByteReader byteReader = new PacketBytes.ByteReader();
        byteReader.data = request.getPayload();
        byteReader.position = request.getPayloadOffset();
        // Each entry is a label, a default value and one byte that is read and dropped; every
        // field becomes an enabled text field.
        for (int i = 0; i < itemCount; ++i) {
            String label = byteReader.readString("UTF-8");
            // The prompt marker ends the field list
            if (label.startsWith("@PROMPT")) {
                this.inputMessage.prompt = byteReader.readString("UTF-8");
                break;
            }
            String defaultValue = byteReader.readString("UTF-8");
            byteReader.readByte();
            InputMessage.InputField inputField = new InputMessage.InputField();
            inputField.defaultValue = new String[]{defaultValue};
            inputField.enabled = true;
            inputField.fieldText = label;
            inputField.fieldType = InputMessage.FieldType.TEXT;
            fieldList.add(inputField);
        }
        this.inputMessage.fields = new InputMessage.InputField[fieldList.size()];
        fieldList.toArray(this.inputMessage.fields);
        fieldList.clear();
        // These two strings follow the prompt when the marker ended the loop, and the last field
        // otherwise.
        this.inputMessage.imgUrl = byteReader.readString("UTF-8");
        this.inputMessage.contentText = byteReader.readString("UTF-8");
        this.sendMessage(JSON.toJSONString(this.inputMessage), 31);
    }

    @Override
    public final boolean handleInput(UserInput userInput) {
        String[] values;
        if (userInput.key != 1 && userInput.key != 2 && userInput.key != 65532) {
            return false;
        }
        // Values are encoded only when key 1 brings exactly one value per field; key 1 with any
        // other count falls to the else branch and replies as 65532.
        if (userInput.key == 1 && (values = userInput.values) != null && values.length == this.inputMessage.fields.length) {
            ByteBuf byteBuf = PooledByteBufAllocator.DEFAULT.buffer();
            for (int i = 0; i < this.inputMessage.fields.length; ++i) {
                try {
                    String value = userInput.values[i];
                    String charset = CommonUtils.charsetForLocale(this.context.settings.getUserSettings().getCulture());
                    byte[] valueBytes;
                    // Each value ends in a 0 byte. With no charset for the culture, PacketBytes
                    // builds it; an empty value is a single 0. Otherwise the charset bytes get a 0
                    // appended, so "ab" in a one-byte charset gives 3 bytes. An unsupported
                    // charset skips that value, and later values move up.
                    if (TextUtils.isEmpty(charset)) {
                        valueBytes = PacketBytes.toNullTerminated(value);
                    } else if (TextUtils.isEmpty(value)) {
                        valueBytes = new byte[]{0};
                    } else {
                        byte[] encoded = value.getBytes(charset);
                        valueBytes = new byte[encoded.length + 1];
                        System.arraycopy(encoded, 0, valueBytes, 0, encoded.length);
                        valueBytes[valueBytes.length - 1] = 0;
                    }
                    byteBuf.writeBytes(valueBytes);
                }
                catch (UnsupportedEncodingException unsupportedEncodingException) {
                    unsupportedEncodingException.printStackTrace();
                }
            }
            // If nothing was written, the payload is a single 0 byte; the pooled buffer is
            // released only after its bytes are copied.
            if (byteBuf.readableBytes() > 0) {
                this.response.setPayload(ByteBufUtil.getBytes(byteBuf));
            } else {
                this.response.setPayload(new byte[]{0});
            }
            byteBuf.release();
            this.response.getHeader().getFixedHeader().setKey(0);
        } else {
            this.response.getHeader().getFixedHeader().setKey(65532);
        }
        this.sendResponse(this.response);
        return true;
    }

    @Override
    public final void onDummyRequest(DavmServiceClient dummyServiceClient, Packet packet, DummyDAVMNotification dummyDAVMNotification) {
        this.onRequest(null, packet, null);
    }

    public InputMessageHandler(DiagnosisSession diagnosisSession) {
        super(diagnosisSession, 31);
    }
}
