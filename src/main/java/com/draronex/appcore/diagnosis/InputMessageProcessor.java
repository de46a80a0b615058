package com.draronex.appcore.diagnosis;

import java.util.Date;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.draronex.appcore.diagnosis.message.InputMessage.InputField;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns an input-form packet (code 33) into InputMessage JSON for the UI, and sends the user's
 * values back.
 */
public final class InputMessageProcessor extends BaseProcessor {

    public Packet response;

    public InputMessageProcessor(DiagnosisSession context) {
        super(context, 33);
    }

    @Override
    public final void onRequest(DAVMServiceClient client, Packet request, DAVMNotification notification) {
        response = request;
        String title = request.getHeader().getTitle();
        int count = request.getHeader().getInfo().getCount();

        PacketBytes.ByteReader reader = new PacketBytes.ByteReader();
        reader.data = request.getPayload();
        reader.position = request.getPayloadOffset();

        InputMessage message = new InputMessage();
        message.title = title;

        String text;
        List<InputField> fields = new ArrayList<>();
        byte type, data;
        String tmp;
        boolean optional;
        // The header count includes one trailing record for button and prompt text, so count - 1
        // field records are read. A count of 0 or 1 gives no fields.
        for (int i = 0; i < count - 1; i++) {
            type = reader.readByte();
            text = CommonUtils.escapeString(reader.readString("UTF-8"));
            tmp = CommonUtils.escapeString(reader.readString("UTF-8"));
            data = reader.readByte();

            // isRequired is true when the type's high bit is clear. The low 7 bits pick the kind:
            // 2 is a checkbox and anything else is a list.
            optional = (type & 0x80) == 0;
            type &= 0x7F;
            String[] strings;
            // Values are split on "|"; for example "@B|A|B|C" gives ["@B","A","B","C"].
            strings = TextUtils.split(tmp, "\\|");
            if (strings.length == 0)
                strings = new String[] { "" };
            InputField field;
            switch (type) {
                case 2:
                    field = new InputField();
                    field.fieldType = InputMessage.FieldType.CHECKBOX;
                    field.fieldText = text;
                    // For a checkbox, only the leading "@" is stripped from the first entry. All
                    // entries stay, and the selection starts as "0".
                    if (strings[0].startsWith("@")) {
                        tmp = strings[0].substring(strings[0].indexOf("@") + 1);
                        if (!TextUtils.isEmpty(tmp))
                            strings[0] = tmp; // 第一个数据视频选中和默认值
                    }
                    field.defaultValue = strings; // 第一个数据视频选中和默认值
                    field.selectedValue = "0";
                    break;
                default:
                    field = new InputField();
                    field.fieldType = InputMessage.FieldType.LIST;
                    field.defaultValue = strings;
                    field.fieldText = text;
                    // 设置默认值
                    tmp = strings[0]; // 第一个数据视频选中和默认值
                    // For a list, "@x" first marks the default and is removed from the options.
                    // "@B|A|B|C" gives selected "B" and options ["A","B","C"]. "@B" alone gives
                    // null options. A bare "@", or no "@", gives "" and keeps every entry.
                    if (tmp.startsWith("@")) {
                        tmp = tmp.substring(tmp.indexOf("@") + 1);
                        if (!TextUtils.isEmpty(tmp)) {
                            field.selectedValue = tmp;
                            if (strings.length >= 2) {
                                field.defaultValue = new String[strings.length - 1];
                                System.arraycopy(strings, 1, field.defaultValue, 0, strings.length - 1);
                            } else {
                                field.defaultValue = null;
                            }
                        } else {
                            field.selectedValue = "";
                        }
                    } else {
                        field.selectedValue = "";
                    }
                    break;
            }
            // Bytes are signed, so values 0x80 to 0xFF count as disabled.
            field.enabled = data > 0;
            field.isRequired = optional;

            fields.add(field);
        }

        // default button & prompt text
        text = CommonUtils.escapeString(reader.readString("UTF-8"));
        tmp = CommonUtils.escapeString(reader.readString("UTF-8"));
        // The prompt becomes an extra enabled, non-required TEXT field only when the first string
        // is "@PROMPT" and the second is non-empty.
        if (text.equals("@PROMPT") && tmp.length() > 0) {
            InputField field = new InputField();
            field.fieldType = InputMessage.FieldType.TEXT;
            field.fieldText = tmp;
            field.isRequired = false;
            field.selectedValue = "";
            field.enabled = true;
            fields.add(field);
        }

        message.fields = new InputField[fields.size()];
        if (message.fields.length > 0)
            fields.toArray(message.fields);

        context.message.setBody(JSON.toJSONString(message));
        context.message.setCode(33);
        context.notifyListener();
    }

    @Override
    public final boolean handleInput(UserInput input) {
        // Key 0 confirms the form. Encoded values replace the payload only when encoding returns
        // bytes; otherwise the request payload goes back unchanged. Any other key unlocks the
        // session with that key.
        if (input.key == 0) {
            if (input.values != null && input.values.length > 0) {
                byte[] dataBytes = BaseProcessor.encodeStrings(input.values, context.settings.getUserSettings().getCulture());
                if (dataBytes != null)
                    response.setPayload(dataBytes);
            }
            response.getHeader().getFixedHeader().setKey(0);
            response.writeTo(context.buffer);

            context.parameter.setMessageTime(new Date());
            context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
            context.sendDavmRequest();
        } else {
            context.unlockWithKey(input.key);
        }
        return true;
    }

    @Override
    public final void onStart(int num) {
    }

    @Override
    public final void onStop(int num) {
    }

    @Override
    public final void onDummyRequest(DavmServiceClient client, Packet request, DummyDAVMNotification notification) {
        onRequest(null, request, null);
    }
}
