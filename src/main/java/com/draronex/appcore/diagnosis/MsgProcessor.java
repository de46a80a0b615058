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

/**
 * Step type 4. Shows text, image or VIN detail messages, chosen by the frame flag, and forwards
 * unlock keys.
 */
public final class MsgProcessor extends BaseProcessor {
    public MsgMessage lastMessage;
    public PacketBytes.ByteReader data;
    /**
     * Cleared again once the armed key has been sent.
     */
    public boolean isUnLock;

    public MsgProcessor(DiagnosisSession diagnosisSession) {
        super(diagnosisSession, 4);
    }

    @Override
    public final void onStart(int n11) {
        // A new visit shows its first message even if it matches the previous visit's message, and
        // starts with nothing armed.
        this.isUnLock = false;
        this.lastMessage = null;
    }

    @Override
    public final void onStop(int n11) {
    }

    @Override
    public final void onRequest(DAVMServiceClient dAVMServiceClient, Packet response2, DAVMNotification dAVMNotification) {
        // Flags 14 and 15 always send an unlock first. Flag 16 selects the VIN detail, 33 the
        // image layout, and any other flag plain text.
        int n11 = response2.getHeader().getFixedHeader().getFlag();
        int n16 = 0;
        if (n11 == 15 || n11 == 14) {
            // Sends 65532 if armed, otherwise 65529. The armed state is used only once.
            this.sendUnlock(this.isUnLock ? 65532 : 65529);
            if (this.isUnLock) {
                this.isUnLock = false;
            }
        }
        if (n11 != 16) {
            if (n11 != 33) {
                if (this.lastMessage == null) {
                    this.lastMessage = new MsgMessage();
                }
                int n13 = response2.getHeader().getFixedHeader().getFlag();
                int n12 = response2.getHeader().getFixedHeader().getFirstIndex();
                MsgMessage msgMessage = this.lastMessage;
                int n14;
                // Flag and index are compared with the last message shown.
                if (msgMessage.flag == n13) {
                    n14 = 1;
                } else {
                    n14 = 0;
                }
                if (msgMessage.index == n12) {
                    n16 = 1;
                }
                // A repeated frame of type 14 with the same index is not shown again
                if (n13 != 14 || n14 == 0 || n16 == 0) {
                    if (this.data == null) {
                        this.data = new PacketBytes.ByteReader();
                    }
                    PacketBytes.ByteReader byteReader = this.data;
                    byte[] byArray = response2.getPayload();
                    int n15 = response2.getPayloadOffset();
                    byteReader.data = byArray;
                    byteReader.position = n15;
                    String title = response2.getHeader().getTitle();
                    String text = this.data.readString("UTF-8");
                    // A frame whose flag, index and text all match the last shown message is not
                    // shown again. handleInput blanks the stored text, so the same text shows
                    // again after an input.
                    boolean bl3 = TextUtils.equals(this.lastMessage.text, text);
                    if (n14 == 0 || n16 == 0 || !bl3) {
                        MsgMessage message = this.lastMessage;
                        message.title = title;
                        message.flag = n13;
                        message.index = n12;
                        message.text = text;
                        Log.d("MSG", ">>>>>>>" + this.lastMessage.text);
                        this.context.message.setBody(this.lastMessage.getBodyStr());
                        this.context.message.setCode(4);
                        this.context.notifyListener();
                    }
                }
            } else {
                int n13 = response2.getHeader().getFixedHeader().getFlag();
                ImageMessage imageMessage = new ImageMessage();
                imageMessage.title = response2.getHeader().getTitle();
                imageMessage.flag = n13;
                if (this.data == null) {
                    this.data = new PacketBytes.ByteReader();
                }
                PacketBytes.ByteReader byteReader = this.data;
                byte[] byArray = response2.getPayload();
                int n15 = response2.getPayloadOffset();
                byteReader.data = byArray;
                byteReader.position = n15;
                // Payload order is fixed: top html flag, top prompt, image type, image data,
                // bottom html flag, bottom prompt, uint16 button count, then id, text and status
                // per button. Single bytes are read unsigned through & 255.
                imageMessage.isTopHtml = (this.data.readByte() & 255) == 1;
                imageMessage.topPrompt = this.data.readString();
                imageMessage.imageType = this.data.readByte() & 255;
                imageMessage.imageData = this.data.readString();
                imageMessage.isBottomHtml = (this.data.readByte() & 255) == 1;
                imageMessage.bottomPrompt = this.data.readString();
                int n17 = this.data.readUint16();
                imageMessage.buttons = new ImageMessage.PictureButton[n17];
                for (int n18 = 0; n18 < n17; n18++) {
                    imageMessage.buttons[n18] = new ImageMessage.PictureButton();
                    imageMessage.buttons[n18].id = this.data.readUint16();
                    imageMessage.buttons[n18].text = this.data.readString();
                    imageMessage.buttons[n18].status = this.data.readByte() & 255;
                }
                // WriteMapNullValue keeps null fields as keys in the JSON.
                this.context.message.setBody(JSON.toJSONString(imageMessage,
                        new SerializerFeature[]{SerializerFeature.WriteMapNullValue}));
                this.context.message.setCode(4);
                this.context.notifyListener();
            }
        } else {
            int n13 = response2.getHeader().getFixedHeader().getFlag();
            VinDetailMessage vinDetailMessage = new VinDetailMessage();
            vinDetailMessage.flag = n13;
            vinDetailMessage.title = response2.getHeader().getTitle();
            vinDetailMessage.vin = this.context.pendingLabel;
            if (this.data == null) {
                this.data = new PacketBytes.ByteReader();
            }
            PacketBytes.ByteReader byteReader = this.data;
            byte[] byArray = response2.getPayload();
            int n15 = response2.getPayloadOffset();
            byteReader.data = byArray;
            byteReader.position = n15;
            // Text and device id are read only when pendingCode is 1. The scan file is written
            // only when both the VIN and the device id are non-empty. A read failure is logged and
            // the message is still sent, and a failed encoding sends null data.
            if (this.context.pendingCode == 1) {
                try {
                    vinDetailMessage.text = this.data.readString();
                    this.context.deviceId = this.data.readString();
                    DiagnosisSession session = this.context;
                    String string2 = session.deviceId;
                    vinDetailMessage.scanPath = string2;
                    Context context = session.context;
                    String vin = vinDetailMessage.vin;
                    if (!TextUtils.isEmpty(vin) && !TextUtils.isEmpty(string2)) {
                        FileUtils.writeString(DiagnosticUtilsKt.getVinScanFilePath(context, vin), string2, false, "UTF-8");
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                byte[] object = null;
                try {
                    object = vinDetailMessage.getBodyStr().getBytes("UTF-8");
                }
                catch (UnsupportedEncodingException unsupportedEncodingException) {
                    unsupportedEncodingException.printStackTrace();
                }
                DiagnosisSession session = this.context;
                // Nothing is delivered once the session has finished or when there is no listener.
                if (!session.finished.get()) {
                    DiagnosticListener diagnosticListener = session.diagnosisListener;
                    if (diagnosticListener != null) {
                        diagnosticListener.onDiagnosticData(121, 4, object);
                    }
                }
            }
            // Key 1 is sent for every flag 16 frame, whatever the pendingCode.
            this.sendUnlock(1);
        }
    }

    @Override
    public final boolean handleInput(UserInput userInput) {
        MsgMessage object = this.lastMessage;
        if (object != null) {
            object.text = "";
        }
        boolean recordEnabled = DataStreamStateHelper.enableRecord;
        // The first unlock key only arms the unlock; it is sent with the next closing frame
        if (!this.isUnLock && userInput.key == 65532) {
            this.isUnLock = true;
        } else {
            this.sendUnlock(userInput.key);
        }
        return true;
    }

    public final void sendUnlock(int n11) {
        // The key is sent as decimal text, for example 65532 becomes "65532".
        this.context.sendAction("UNLOCK_WITH_SELECTED_KEY", String.valueOf(n11));
    }

    @Override
    public final void onDummyRequest(DavmServiceClient davmServiceClient, Packet response2, DummyDAVMNotification dummyDAVMNotification) {
        this.onRequest(null, response2, null);
    }
}
