/*
 * Handles input-form requests. onRequest stores the packet and decodes its payload into an
 * InputMessage of text and list fields plus an optional prompt. It then sends that message as JSON
 * with code 6 to the session listener. handleInput replies on the stored packet: for key 65530 it
 * replaces the payload with the entered strings, sets the selected index and sends the packet
 * back. onStart and onStop clear the stored packet.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.draronex.diagnostic.common.PacketBytes.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;

public final class InputProcessor extends BaseProcessor {
    public InputProcessor(DiagnosisSession context) {
        super(context, 6);
    }

    @Override
    public final void onStart(int param) {
        request = null;
    }

    @Override
    public final void onStop(int param) {
        request = null;
    }

    @Override
    public final void onRequest(DAVMServiceClient davm,
        Packet packet, DAVMNotification dummy) {
        // Stored before parsing, so a payload that fails to parse still leaves this packet as the
        // one handleInput answers.
        request = packet;
        InputMessage message = new InputMessage();
        message.title = packet.getHeader().getTitle();
        // The header's item count bounds the loop. Each item is a name, a value and a status byte,
        // except the prompt item, which ends the list.
        int itemCount = packet.getHeader().getFixedHeader()
            .getItemCount();
        ByteReader reader = new ByteReader();
        reader.data = packet.getPayload();
        reader.position = packet.getPayloadOffset();
        ArrayList<InputMessage.InputField> fieldList
            = new ArrayList<>();
        for (int i = 0; i < itemCount; i++) {
            try {
                String fieldName = reader.readString("UTF-8");
                // This is a prefix match, so any name beginning with "@PROMPT" is treated as the
                // prompt.
                if (fieldName.startsWith("@PROMPT")) {
                    // the prompt ends the field list
                    message.prompt = reader.readString("UTF-8");
                    break;
                } else {
                    InputMessage.InputField field = new InputMessage.InputField();
                    field.fieldText = fieldName;
                    String fieldValue = reader.readString("UTF-8");
                    // The byte is masked to 0..255, and any non-zero status enables the field.
                    int status = reader.readByte() & 0xFF;
                    // A value containing "|" becomes a list, split on a literal pipe. "A|@B|C"
                    // gives values {A,C} with B selected. When several entries start with "@", the
                    // last one wins.
                    if (fieldValue.indexOf("|") >= 0) {
                        field.fieldType = InputMessage.FieldType.LIST;
                        String[] entries = TextUtils.split(fieldValue, "\\|");
                        ArrayList<String> values = new ArrayList<>();
                        // index of the entry marked with "@"
                        int index = -1;
                        for (int j = 0; j < entries.length; j++) {
                            if (entries[j].startsWith("@")) {
                                index = j;
                                if (entries[j].length() > 1) {
                                    field.selectedValue = entries[j].substring(1);
                                } else {
                                    field.selectedValue = "";
                                }
                            } else {
                                values.add(entries[j]);
                            }
                        }
                        // index counts entries including the marker, but values excludes it, so a
                        // bare "@" selects the entry after it: "A|@|C" selects C. In "A|B|@" the
                        // index 2 is not less than the size 2, so nothing is selected and the
                        // selection stays empty.
                        if (index > -1) {
                            // a bare "@" selects the value at its position
                            if (TextUtils.isEmpty(field.selectedValue)
                                && index < values.size()) {
                                field.selectedValue = values.get(index);
                            }
                        } else if (values.size() > 0) {
                            // nothing marked: select the first value
                            field.selectedValue = values.get(0);
                        } else {
                            field.selectedValue = "";
                        }
                        field.defaultValue = new String[values.size()];
                        if (values.size() > 0) {
                            values.toArray(field.defaultValue);
                        }
                        field.enabled = (status != 0);
                        values.clear();
                    } else {
                        field.fieldType = InputMessage.FieldType.TEXT;
                        field.defaultValue = new String[1];
                        field.defaultValue[0] = fieldValue;
                        field.enabled = (status != 0);
                    }
                    fieldList.add(field);
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        message.fields = new InputMessage.InputField[fieldList.size()];
        if (message.fields.length > 0)
            fieldList.toArray(message.fields);
        context.message.setBody(JSON.toJSONString(message));
        context.message.setCode(6);
        context.notifyListener();
    }

    @Override
    public final void onDummyRequest(DavmServiceClient davm,
        Packet packet, DummyDAVMNotification dummy) {
        // The service client and notification are not used by onRequest, so nulls are passed.
        onRequest(null, packet, null);
    }

    @Override
    public final boolean handleInput(UserInput input) {
        // Only header types 5, 6, 7, 17, 18 and 19 are answered; other types return false and send
        // nothing.
        int type = request.getHeader().getFixedHeader().getType();
        if (type != 5
            && type != 6
            && type != 7
            && type != 18
            && type != 17
            && type != 19) {
            return false;
        }
        // encode string with locale's charset
        String lang = context.settings.getUserSettings().getCulture();
        int key = input.key;
        String[] values = input.values;
        if (values != null && values.length > 0) {
            // Only key 65530 replaces the payload, with the values zero-terminated and
            // concatenated. If encoding fails, the original payload is sent back unchanged.
            if (key == 65530) {
                byte[] data = encodeStrings(values, lang);
                if (data != null)
                    request.setPayload(data);
            }
        }
        // selected index sent back with the response
        Packet.FixedHeader fixedHeader = request.getHeader().getFixedHeader();
        // Key 65530 is sent as selected index 0; every other key is sent as the index itself.
        if(key == 65530)
            fixedHeader.setSelectedIndex(0);
        else fixedHeader.setSelectedIndex(key);
        // This is the same send path as sendResponse, with the message time stamped first.
        request.writeTo(context.buffer);
        context.parameter.setMessageTime(new Date());
        context.parameter
            .setMessageContent(ByteBufUtil.getBytes(context.buffer));
        context.sendDavmRequest();
        return true;
    }
    public Packet request;
}
