/*
 * Turns an input-prompt packet into a single-field JSON InputMessage for the listener, and writes
 * the user's answer back into the same packet and sends it. onRequest stores the packet in
 * request, and handleInput later reuses that stored packet, so it needs a prior onRequest; onStart
 * and onStop clear it. Both directions go through the shared diagnosisContext. The prompt leaves
 * through message and notifyListener, and the reply through buffer, parameter and sendDavmRequest.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.draronex.diagnostic.common.PacketBytes.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.bluetooth2.Packet;
import app.pelnezo.DavmServiceClient;


import io.netty.buffer.ByteBufUtil;

public final class InputRequestHandler extends BaseProcessor {

    /**
     * Packet of the prompt being shown; its header key and payload are rewritten in place when the
     * reply is built.
     */
    public Packet request;

    public InputRequestHandler(DiagnosisSession diagnosisContext) {
        // Passes 5, the same code this handler sets on the outgoing message in onRequest.
        super(diagnosisContext, 5);
    }

    @Override
    public final void onStart(int code) {
        this.request = null;
    }

    @Override
    public final void onStop(int code) {
        this.request = null;
    }

    @Override
    public final void onDummyRequest(DavmServiceClient serviceClient, Packet packet, DummyDAVMNotification dummyNotification) {
        this.onRequest(null, packet, null);
    }

    @Override
    public final void onRequest(DAVMServiceClient serviceClient, Packet packet, DAVMNotification notification) {
        this.request = packet;
        InputMessage inputMessage = new InputMessage();
        inputMessage.fields = new InputMessage.InputField[1];
        inputMessage.fields[0] = new InputMessage.InputField();

        inputMessage.title = packet.getHeader().getTitle();
        // The fixed-header flag picks the field type, and the detail count becomes the field's
        // maximum length.
        int commandType = packet.getHeader().getFixedHeader().getFlag();
        int maxLength = packet.getHeader().getDetail().getCount();
        // Flag 0x50 is folded into 0x58, so it takes the HEX branch below.
        if (commandType == 0x50) {
            commandType = 0x58;
        }

        switch (commandType)
        {
            case (byte)0x44: //'D'
            case (byte)0x64: //'d'
            case (byte)0x4E: //'N'
            case (byte)0x6E: //'n'
            case (byte)0x46: //'F'
            case (byte)0x66: //'f'
                inputMessage.fields[0].fieldType = InputMessage.FieldType.NUMERIC;
                break;
            case (byte)0x58: //'X'
            case (byte)0x78: //'x'
            case (byte)0x48: //'H'
            case (byte)0x68: //'h'
                inputMessage.fields[0].fieldType = InputMessage.FieldType.HEX;
                break;
            case (byte)0x41: //'A'
            case (byte)0x61: //'a'
            case (byte)0x43: //C
            case (byte)0x63: //c
            case (byte)0x55: //U
            case (byte)0x4C: //L
                inputMessage.fields[0].fieldType = InputMessage.FieldType.NUMERICANDCHARACTER;
                break;
            case (byte)0x56: //V
            case (byte)0x76: //v
            case (byte)0x2A: //*
            case (byte)0x3F: //?
                inputMessage.fields[0].fieldType = InputMessage.FieldType.TEXT;
                break;
            case (byte)0x23: //#
                inputMessage.fields[0].fieldType = InputMessage.FieldType.HEX_AND_DEC;
                break;
            // Any flag not listed, including 0, falls back to TEXT.
            default:
                inputMessage.fields[0].fieldType = InputMessage.FieldType.TEXT;
                break;
        }


        // The payload holds two UTF-8 strings read in order from payloadOffset. The first is the
        // prompt text and the second is the default value, which also becomes the initially
        // selected value.
        ByteReader byteReader = new ByteReader();
        byte[] payload = packet.getPayload();
        int payloadOffset = packet.getPayloadOffset();
        byteReader.data = payload;
        byteReader.position = payloadOffset;
        try {

            inputMessage.fields[0].fieldText = byteReader.readString("UTF-8");
            inputMessage.fields[0].defaultValue = new String[1];
            inputMessage.fields[0].defaultValue[0] = byteReader.readString("UTF-8");
            inputMessage.fields[0].selectedValue = inputMessage.fields[0].defaultValue[0];
            inputMessage.fields[0].enabled = true;
            inputMessage.fields[0].maxLen = maxLength;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }



        // The message is serialized with fastjson and sent to the listener with code 5.
        diagnosisContext.message.setBody(JSON.toJSONString(inputMessage));
        diagnosisContext.message.setCode(5);
        diagnosisContext.notifyListener();
    }

    @Override
    public final boolean handleInput(UserInput input) {

        // Only detail types 5, 6, 7, 17, 18 and 19 are answered; any other type returns false
        // without sending anything.
        int flag = request.getHeader().getDetail().getType();
        if (flag != 5 && flag != 6 && flag != 7 && flag != 18 && flag != 17 && flag != 19) {
            return false;
        }

        Packet packet = request;
        String culture = diagnosisContext.settings.getUserSettings().getCulture();
        int status = input.key;
        String[] strings = input.values;

        // With key 65532 or no values, the payload stays as received. Otherwise the first value is
        // encoded with the user's culture, and a null encoding is replaced by a single zero byte.
        if (status != 65532 && strings != null && strings.length > 0) {
            byte[] payload = BaseProcessor.encodeString(strings[0], culture);
            if (payload == null) {
                payload = new byte[1];
            }
            packet.setPayload(payload);
        }
        packet.getHeader().getFixedHeader().setKey(status);
        // The whole packet, header and payload, is written into the shared buffer. Its bytes and a
        // timestamp are stored in parameter before sendDavmRequest.
        packet.writeTo(diagnosisContext.buffer);
        diagnosisContext.parameter.setMessageTime(new Date());
        diagnosisContext.parameter.setMessageContent(ByteBufUtil.getBytes(diagnosisContext.buffer));

        diagnosisContext.sendDavmRequest();
        return true;
    }
}
