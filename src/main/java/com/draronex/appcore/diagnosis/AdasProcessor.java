package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.AdasMessage;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

/**
 * Shows an ADAS screen (code 30) with text, images and a button set chosen from the packet. Only
 * keys offered on screen, or 0xFFFC, are sent back.
 */
public final class AdasProcessor extends BaseProcessor {

    public AdasMessage message;
    public Packet response;

    public AdasProcessor(DiagnosisSession context) {
        super(context, 30);
    }

    @Override
    public final void onRequest(DAVMServiceClient client, Packet request, DAVMNotification notification) {
        response = request;
        int code = request.getHeader().getInfo().getCode();
        // Codes 1 and 2 both rebuild the screen. Other codes only replace the kept response and
        // leave the last message shown.
        if (code == 1) {
            buildMessage(request);
        } else if (code == 2) {
            buildMessage(request);
        }
    }

    @Override
    public final boolean handleInput(UserInput input) {
        // Without buttons, only 0xFFFC is accepted; otherwise the key must match a current button.
        // The return value tells the caller whether the key was taken.
        if (message == null || message.buttons == null || message.buttons.length == 0) {
            if (input.key != 0xFFFC) {
                return false;
            }
        }

        boolean valid = input.key == 0xFFFC;
        if (!valid) {
            for (DTCMessage.ButtonItem t : message.buttons) {
                if (input.key == t.key) {
                    valid = true;
                    break;
                }
            }
        }
        if (valid) {
            response.getHeader().getInfo().setKey(input.key);
            sendResponse(response);
        }
        return valid;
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

    public final void buildMessage(Packet request) {
        // The message object is reused across requests, and every field is reassigned below.
        if (message != null) {
            message.images = null;
        } else {
            message = new AdasMessage();
        }
        message.title = request.getHeader().getTitle();

        int buttonLayoutType = request.getHeader().getFixedHeader().getFlag();

        PacketBytes.ByteReader reader = new PacketBytes.ByteReader();
        reader.wrap(request.getPayload(), request.getPayloadOffset());

        message.contentTitle = reader.readString("UTF-8");
        message.contentText = reader.readString("UTF-8");

        // The image count is followed by that many url and tips string pairs, read in order.
        byte numImages = reader.readByte();
        message.images = new AdasMessage.PictureInfo[numImages];

        AdasMessage.PictureInfo image;
        for (int i = 0; i < numImages; i++) {
            image = new AdasMessage.PictureInfo();
            image.url = reader.readString("UTF-8");
            image.tips = reader.readString("UTF-8");
            message.images[i] = image;
        }

        DTCMessage.ButtonItem[] buttons = null;
        // Keys: OK 1, Cancel 2, Abort 3, Retry 4, Ignore 5, Yes 6, No 7, NextPage 10, PrevPage 11,
        // Exit 12. A layout outside 0 to 10 leaves buttons null, so only 0xFFFC is accepted. Texts
        // are passed on as these literal strings.
        switch (buttonLayoutType) {
            case 0:
                buttons = new DTCMessage.ButtonItem[1];
                buttons[0] = new DTCMessage.ButtonItem();
                buttons[0].text = "R.text.OK";
                buttons[0].enabled = true;
                buttons[0].key = 1;
                break;
            case 1:
                buttons = new DTCMessage.ButtonItem[2];
                buttons[0] = new DTCMessage.ButtonItem();
                buttons[0].text = "R.text.OK";
                buttons[0].enabled = true;
                buttons[0].key = 1;
                buttons[1] = cancelButton();
                break;
            case 2:
                buttons = new DTCMessage.ButtonItem[3];
                buttons[0] = new DTCMessage.ButtonItem();
                buttons[0].text = "R.text.Abort";
                buttons[0].enabled = true;
                buttons[0].key = 3;
                buttons[1] = retryButton();
                buttons[2] = new DTCMessage.ButtonItem();
                buttons[2].text = "R.text.Ignore";
                buttons[2].enabled = true;
                buttons[2].key = 5;
                break;
            case 3:
                buttons = new DTCMessage.ButtonItem[3];
                buttons[0] = new DTCMessage.ButtonItem();
                buttons[0].text = "R.text.Yes";
                buttons[0].enabled = true;
                buttons[0].key = 6;
                buttons[1] = new DTCMessage.ButtonItem();
                buttons[1].text = "R.text.No";
                buttons[1].enabled = true;
                buttons[1].key = 7;
                buttons[2] = cancelButton();
                break;
            case 4:
                buttons = new DTCMessage.ButtonItem[2];
                buttons[0] = new DTCMessage.ButtonItem();
                buttons[0].text = "R.text.Yes";
                buttons[0].enabled = true;
                buttons[0].key = 6;
                buttons[1] = new DTCMessage.ButtonItem();
                buttons[1].text = "R.text.No";
                buttons[1].enabled = true;
                buttons[1].key = 7;
                break;
            case 5:
                (buttons = new DTCMessage.ButtonItem[2])[0] = retryButton();
                buttons[1] = cancelButton();
                break;
            case 6:
                (buttons = new DTCMessage.ButtonItem[2])[0] = nextPageButton();
                buttons[1] = cancelButton();
                break;
            case 7:
                buttons = new DTCMessage.ButtonItem[3];
                buttons[0] = nextPageButton();

                buttons[1] = new DTCMessage.ButtonItem();
                buttons[1].text = "R.text.PrevPage";
                buttons[1].enabled = true;
                buttons[1].key = 11;

                buttons[2] = cancelButton();
                break;
            case 8:
                buttons = new DTCMessage.ButtonItem[3];
                buttons[0] = nextPageButton();

                buttons[1] = new DTCMessage.ButtonItem();
                buttons[1].text = "R.text.PrevPage";
                buttons[1].enabled = true;
                buttons[1].key = 11;

                buttons[2] = exitButton();
                break;
            case 9:
                (buttons = new DTCMessage.ButtonItem[2])[0] = retryButton();
                buttons[1] = exitButton();
                break;
            case 10:
                (buttons = new DTCMessage.ButtonItem[2])[0] = nextPageButton();
                buttons[1] = exitButton();
                break;
        }
        message.buttons = buttons;
        sendMessage(JSON.toJSONString(message), 30);
    }

    /**
     * Each helper returns a new item, so button arrays never share objects.
     */
    public final DTCMessage.ButtonItem cancelButton() {
        DTCMessage.ButtonItem button = new DTCMessage.ButtonItem();
        button.text = "R.text.Cancel";
        button.enabled = true;
        button.key = 2;
        return button;
    }

    public final DTCMessage.ButtonItem exitButton() {
        DTCMessage.ButtonItem button = new DTCMessage.ButtonItem();
        button.text = "R.text.Exit";
        button.enabled = true;
        button.key = 12;
        return button;
    }

    public final DTCMessage.ButtonItem nextPageButton() {
        DTCMessage.ButtonItem button = new DTCMessage.ButtonItem();
        button.text = "R.text.NextPage";
        button.enabled = true;
        button.key = 10;
        return button;
    }

    public final DTCMessage.ButtonItem retryButton() {
        DTCMessage.ButtonItem button = new DTCMessage.ButtonItem();
        button.text = "R.text.Retry";
        button.enabled = true;
        button.key = 4;
        return button;
    }
}
