/*
 * Handles message frames, which take one of three paths depending on the header flag. Flag 16
 * carries VIN details: the scan text and a device id are read, the id is saved to a per-VIN file,
 * and the result goes straight to the diagnostic listener. Flag 33 carries an image prompt with
 * buttons, and every other flag carries a text message. Text frames that repeat the last one are
 * not published again. Flags 14 and 15 also send an unlock key at once, and handleInput can arm
 * that key so it goes out with the next such frame instead of right away.
 */
package com.draronex.appcore.diagnosis;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.peldatix.DiagnosticUtilsKt;
import com.draronex.appcore.diagnosis.message.ImageMessage;
import com.draronex.appcore.diagnosis.message.MsgMessage;
import com.draronex.appcore.diagnosis.message.VinDetailMessage;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.archive.FileUtils;
import app.datastream3.DataStreamStateHelper;
import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

import java.io.UnsupportedEncodingException;

public final class MsgProcessor extends BaseProcessor {
    /**
     * The last text message published, kept so that repeated frames can be detected. It is created
     * on the first text frame and cleared by onStart.
     */
    public MsgMessage lastMessage;
    /**
     * One reader reused for every frame, pointed at the new payload and offset before each read.
     */
    public PacketBytes.ByteReader data;
    /**
     * Set when handleInput holds back key 65532, and cleared once a flag 14 or 15 frame sends it.
     */
    public boolean isUnLock;

    public MsgProcessor(DiagnosisSession diagnosisSession) {
        super(diagnosisSession, 4);
    }

    @Override
    public final void onStart(int code) {
        // Clearing both values stops an armed key or an earlier step's message from carrying into
        // the new step.
        this.isUnLock = false;
        this.lastMessage = null;
    }

    @Override
    public final void onStop(int code) {
    }

    @Override
    public final void onRequest(DAVMServiceClient dAVMServiceClient, Packet request, DAVMNotification dAVMNotification) {
        int flag = request.getHeader().getFixedHeader().getFlag();
        int sameIndex = 0;
        // When a key is armed, these flags send 65532 and disarm it; otherwise they send 65529.
        // Either way the frame still continues into the text path below.
        if (flag == 15 || flag == 14) {
            this.sendUnlock(this.isUnLock ? 65532 : 65529);
            if (this.isUnLock) {
                this.isUnLock = false;
            }
        }
        // Flag 16 goes to the VIN path, flag 33 to the image path, and any other flag to the text
        // path.
        if (flag != 16) {
            if (flag != 33) {
                if (this.lastMessage == null) {
                    this.lastMessage = new MsgMessage();
                }
                int messageFlag = request.getHeader().getFixedHeader().getFlag();
                int index = request.getHeader().getFixedHeader().getFirstIndex();
                MsgMessage msgMessage = this.lastMessage;
                int sameFlag;
                // Flag and index are compared with the last published message; sameIndex starts at
                // 0 so it is set only on a match.
                if (msgMessage.flag == messageFlag) {
                    sameFlag = 1;
                } else {
                    sameFlag = 0;
                }
                if (msgMessage.index == index) {
                    sameIndex = 1;
                }
                // A repeated frame of type 14 with the same index is not shown again
                if (messageFlag != 14 || sameFlag == 0 || sameIndex == 0) {
                    if (this.data == null) {
                        this.data = new PacketBytes.ByteReader();
                    }
                    PacketBytes.ByteReader byteReader = this.data;
                    byte[] payload = request.getPayload();
                    int payloadOffset = request.getPayloadOffset();
                    byteReader.data = payload;
                    byteReader.position = payloadOffset;
                    String title = request.getHeader().getTitle();
                    String text = this.data.readString("UTF-8");
                    boolean sameText = TextUtils.equals(this.lastMessage.text, text);
                    // For example, a flag 15 frame with index 3 and text "A" is published, and an
                    // identical second frame is not. The same frame with text "B" is published.
                    if (sameFlag == 0 || sameIndex == 0 || !sameText) {
                        MsgMessage message = this.lastMessage;
                        message.title = title;
                        message.flag = messageFlag;
                        message.index = index;
                        message.text = text;
                        Log.d("MSG", ">>>>>>>" + this.lastMessage.text);
                        this.context.message.setBody(this.lastMessage.getBodyStr());
                        this.context.message.setCode(4);
                        this.context.notifyListener();
                    }
                }
            } else {
                int messageFlag = request.getHeader().getFixedHeader().getFlag();
                ImageMessage imageMessage = new ImageMessage();
                imageMessage.title = request.getHeader().getTitle();
                imageMessage.flag = messageFlag;
                if (this.data == null) {
                    this.data = new PacketBytes.ByteReader();
                }
                PacketBytes.ByteReader byteReader = this.data;
                byte[] payload = request.getPayload();
                int payloadOffset = request.getPayloadOffset();
                byteReader.data = payload;
                byteReader.position = payloadOffset;
                // Fields must be read in this payload order: a top HTML byte, where 1 means true,
                // then the top prompt, an image type byte, the image data, the bottom HTML byte
                // and the bottom prompt, followed by the buttons.
                imageMessage.isTopHtml = (this.data.readByte() & 255) == 1;
                imageMessage.topPrompt = this.data.readString();
                imageMessage.imageType = this.data.readByte() & 255;
                imageMessage.imageData = this.data.readString();
                imageMessage.isBottomHtml = (this.data.readByte() & 255) == 1;
                imageMessage.bottomPrompt = this.data.readString();
                // The count is an unsigned 16-bit value, so it ranges from 0 to 65535. Zero gives
                // an empty button array.
                int buttonCount = this.data.readUint16();
                imageMessage.buttons = new ImageMessage.PictureButton[buttonCount];
                for (int i = 0; i < buttonCount; i++) {
                    imageMessage.buttons[i] = new ImageMessage.PictureButton();
                    imageMessage.buttons[i].id = this.data.readUint16();
                    imageMessage.buttons[i].text = this.data.readString();
                    imageMessage.buttons[i].status = this.data.readByte() & 255;
                }
                // WriteMapNullValue keeps null fields in the JSON as null keys. Image frames are
                // not compared with earlier ones, so each one is published.
                this.context.message.setBody(JSON.toJSONString(imageMessage,
                        new SerializerFeature[]{SerializerFeature.WriteMapNullValue}));
                this.context.message.setCode(4);
                this.context.notifyListener();
            }
        } else {
            int messageFlag = request.getHeader().getFixedHeader().getFlag();
            VinDetailMessage vinDetailMessage = new VinDetailMessage();
            vinDetailMessage.flag = messageFlag;
            vinDetailMessage.title = request.getHeader().getTitle();
            // The VIN comes from the session's pending label, not from this frame.
            vinDetailMessage.vin = this.context.pendingLabel;
            if (this.data == null) {
                this.data = new PacketBytes.ByteReader();
            }
            PacketBytes.ByteReader byteReader = this.data;
            byte[] payload = request.getPayload();
            int payloadOffset = request.getPayloadOffset();
            byteReader.data = payload;
            byteReader.position = payloadOffset;
            // The payload is read only when the pending code is 1. For any other code the frame
            // just sends the unlock below.
            if (this.context.pendingCode == 1) {
                try {
                    vinDetailMessage.text = this.data.readString();
                    this.context.deviceId = this.data.readString();
                    DiagnosisSession session = this.context;
                    String deviceId = session.deviceId;
                    vinDetailMessage.scanPath = deviceId;
                    Context context = session.context;
                    String vin = vinDetailMessage.vin;
                    // The file is written only when both the VIN and the device id are non-empty.
                    // The device id is still kept in the session when no file is written.
                    if (!TextUtils.isEmpty(vin) && !TextUtils.isEmpty(deviceId)) {
                        FileUtils.writeString(DiagnosticUtilsKt.getVinScanFilePath(context, vin), deviceId, false, "UTF-8");
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                byte[] body = null;
                try {
                    // UTF-8 is a charset every Java platform must support, so body is null only if
                    // this catch is ever reached.
                    body = vinDetailMessage.getBodyStr().getBytes("UTF-8");
                }
                catch (UnsupportedEncodingException unsupportedEncodingException) {
                    unsupportedEncodingException.printStackTrace();
                }
                DiagnosisSession session = this.context;
                // The body goes straight to the listener with codes 121 and 4, bypassing the
                // session message, and only while the session is not finished.
                if (!session.finished.get()) {
                    DiagnosticListener diagnosticListener = session.diagnosisListener;
                    if (diagnosticListener != null) {
                        diagnosticListener.onDiagnosticData(121, 4, body);
                    }
                }
            }
            // The unlock with key 1 is sent for every VIN frame, whatever the pending code.
            this.sendUnlock(1);
        }
    }

    @Override
    public final boolean handleInput(UserInput userInput) {
        MsgMessage message = this.lastMessage;
        if (message != null) {
            // Emptying the stored text makes the next identical frame count as changed, so it is
            // shown again after the input. This holds unless its text is also empty, or it is a
            // repeated flag 14 frame, which is skipped before the text comparison.
            message.text = "";
        }
        boolean recordEnabled = DataStreamStateHelper.enableRecord;
        // The first unlock key only arms the unlock; it is sent with the next closing frame
        if (!this.isUnLock && userInput.key == 65532) {
            this.isUnLock = true;
        } else {
            this.sendUnlock(userInput.key);
        }
        // Always true, so the dispatcher never keeps a message input as pending.
        return true;
    }

    public final void sendUnlock(int key) {
        // The key is sent as its decimal string, for example 65529 becomes "65529".
        this.context.sendAction("UNLOCK_WITH_SELECTED_KEY", String.valueOf(key));
    }

    @Override
    public final void onDummyRequest(DavmServiceClient davmServiceClient, Packet request, DummyDAVMNotification dummyDAVMNotification) {
        // onRequest never reads the client or the notification, so passing null is enough to reuse
        // it.
        this.onRequest(null, request, null);
    }
}
