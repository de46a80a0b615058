/*
 * Turns a function-screen packet into a JSON form message and, after user input, writes the choice
 * back into that packet and returns it. onRequest reads the title and select counters from the
 * header. It then decodes the content into a prompt, two hex blobs, input fields, a second prompt
 * and buttons, and sends the result with code 22. handleInput edits the stored packet and answers
 * with sendResponse, so it needs an earlier onRequest to have filled request and message. onStart
 * and onStop drop both.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.HiddenFuncMessage;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.PacketBytes;
import app.bluetooth2.Packet;
import app.pelnezo.DavmServiceClient;

public final class HiddenFuncTask extends BaseProcessor {

    /**
     * Last packet from onRequest; handleInput changes its header and content and sends this same
     * object back.
     */
    public Packet request;
    /**
     * Reused across requests: onRequest nulls its parts instead of allocating anew. handleInput
     * reads field types from it to choose how to encode a value.
     */
    public HiddenFuncMessage message;

    public HiddenFuncTask(DiagnosisSession context) {
        super(context, 22);
    }

    @Override
    public final void onStart(int function) {
        message = null;
        request = null;
    }

    @Override
    public final void onStop(int function) {
        message = null;
        request = null;
    }

    @Override
    public final void onRequest(DAVMServiceClient searcher, Packet response, DAVMNotification davmMessage) {

        this.request = response;
        if (this.message != null) {
            this.message.binData = null;
            this.message.buttons = null;
            this.message.fields = null;
            this.message.dataSource = null;
            this.message.prompt = null;
            this.message.functionData = null;
            this.message.title = null;
        } else {
            this.message = new HiddenFuncMessage();
        }
        this.message.title = response.getHeader().getTitle();

        this.message.functionData = new HiddenFuncMessage.FunctionData();
        this.message.dataSource = new HiddenFuncMessage.DataSource();
        this.message.dataSource.selectCount = response.getHeader().getInfo().getSelectCount();
        this.message.dataSource.selectIndex = response.getHeader().getInfo().getSelectIndex();
        // The reader starts at the content offset, so header bytes are never parsed as content.
        PacketBytes.ByteReader reader = new PacketBytes.ByteReader();
        reader.data = response.getContent();
        reader.position = response.getContentOffset();
        try {

            // The content has a fixed order: prompt, function bytes, data-source bytes, fields,
            // prompt, buttons. Each read moves the reader on, so every later read depends on the
            // earlier ones.
            this.message.functionData.prompt = reader.readString("UTF-8");
            this.message.functionData.hexContent =
                    CommonUtils.toHexString(reader.readBytes());

            this.message.dataSource.hexContent =
                    CommonUtils.toHexString(reader.readBytes());

            // Field and button counts come from the header info, not from the content stream.
            int inputCount = response.getHeader().getInfo().getFieldCount();
            this.message.fields = new InputMessage.InputField[inputCount];
            for (int i = 0; i < inputCount; ++i) {
                byte type = reader.readByte();
                InputMessage.InputField field = new InputMessage.InputField();
                // A checkbox record holds a type byte, a string that is read and skipped, the
                // label, then a default byte that maps to "1" when positive and "0" otherwise.
                if (type == 0x00) {
                    field.fieldType = InputMessage.FieldType.CHECKBOX;
                    reader.readString("UTF-8");
                    field.fieldText = reader.readString("UTF-8");
                    field.enabled = true;
                    String defaultVal = (reader.readByte() > 0) ? "1" : "0";
                    field.defaultValue = new String[]{defaultVal};
                } else if (type == 0x01) {
                    // A list record holds a label, an item count, the items, and then a selected
                    // index into them.
                    field.fieldType = InputMessage.FieldType.LIST;
                    field.fieldText = reader.readString("UTF-8");
                    int dataCount = reader.readInt();
                    field.defaultValue = new String[dataCount];
                    for (int j = 0; j < dataCount; ++j) {
                        field.defaultValue[j] = reader.readString("UTF-8");
                    }
                    int selectedIndex = reader.readInt();
                    // An index outside the items leaves selectedValue null; for example, -1 or 3
                    // with three items.
                    if (selectedIndex >= 0 && selectedIndex < dataCount) {
                        field.selectedValue = field.defaultValue[selectedIndex];
                    }
                } else {
                    // An unknown type byte ends the loop. That slot and all later ones stay null,
                    // and reading goes on with the prompt.
                    break;
                }

                // Both field types end with an enabled byte, which is read here after the
                // type-specific part.
                field.enabled = reader.readByte() > 0;
                this.message.fields[i] = field;
            }
            this.message.prompt = reader.readString("UTF-8");
            int buttonCount = response.getHeader().getInfo().getButtonCount();
            this.message.buttons = new DTCMessage.ButtonItem[buttonCount];
            for (int i = 0; i < buttonCount; ++i) {
                DTCMessage.ButtonItem item = new DTCMessage.ButtonItem();
                item.text = reader.readString("UTF-8");
                item.enabled = reader.readByte() > 0;
                this.message.buttons[i] = item;
            }
        } catch (Exception e) {
            // On a parse error the partial message is still serialized and sent below.
            e.printStackTrace();
        }

        String json = JSON.toJSONString(message);

        DiagnosticMessage responseMsg = context.diagnosticMessage;
        responseMsg.setBody(json);
        // Code 22 matches the id passed to the superclass constructor.
        responseMsg.setCode(22);
        context.sendMessage();
    }

    @Override
    public final boolean handleInput(UserInput userInput) {

        // Without values, only the key is set and the packet is sent back unchanged.
        boolean hasValue = userInput.values != null && userInput.values.length > 0;
        if (hasValue) {
            // Key 65518 only moves the selection to values[0].
            if (userInput.key == 65518) {
                request.getHeader().getInfo().setSelectIndex(Integer.valueOf(userInput.values[0]));
            } else if (userInput.key == 65519) {
                // values[0] is used both as the select index and as the index into message.fields;
                // values[1] is the new value.
                int index = Integer.valueOf(userInput.values[0]);
                request.getHeader().getInfo().setSelectIndex(index);
                InputMessage.FieldType type = message.fields[index].fieldType;

                byte[] data = new byte[3];
                if (type == InputMessage.FieldType.CHECKBOX) {
                    data[0] = 0x00;
                    data[1] = Integer.valueOf(userInput.values[1]) > 0 ? (byte) 0x01 : (byte) 0x00;
                    data[2] = 0x00;
                } else {
                    // A list value keeps its low 16 bits in big-endian order; for example, 258 is
                    // 0x0102, giving content {1, 1, 2}. A checkbox gives {0, 1, 0} for a positive
                    // value and {0, 0, 0} otherwise.
                    int value = Integer.valueOf(userInput.values[1]) & 0xffff;
                    data[0] = 0x01;
                    data[1] = (byte) ((0xff00 & value) >> 8);
                    data[2] = (byte) (value & 0xff);
                }
                request.setContent(data);
            }
        }
        // The key is set for every input, with or without values.
        request.getHeader().getInfo().setKey(userInput.key);
        sendResponse(request);

        return true;
    }

    @Override
    public final void onDummyRequest(DavmServiceClient client, Packet response, DummyDAVMNotification messageBean) {
        // onRequest does not use the client or notification, so nulls work here.
        onRequest(null, response, null);
    }
}
