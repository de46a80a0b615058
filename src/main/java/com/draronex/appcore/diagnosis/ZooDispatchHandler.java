/*
 * Routes a packet to one of several ZooHandler implementations chosen by the fixed-header flag,
 * wires the handler to the session and to this dispatcher, and lets it parse the payload. sendText
 * and sendReply are public entry points for posting text to the listener with code 17, or for
 * writing a packet and sending it; each handler gets this dispatcher as its responder. handleInput
 * turns a follow-up command from the user into a new payload on the stored request and dispatches
 * it again, or unlocks the session on key 65532. Flags with no handler, and handlers that throw,
 * also end in an unlock with 65532.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import android.text.TextUtils;

import com.draronex.appcore.diagnosis.message.ZooMessage;
import com.draronex.appcore.zoo.CloudServiceProcessor;
import com.draronex.appcore.zoo.EmulateHandler;
import com.draronex.appcore.zoo.FileTransferProcessor;
import com.draronex.appcore.zoo.OnlineDataDownloadHandler;
import com.draronex.appcore.zoo.OssDownloadProcessor;
import com.draronex.appcore.zoo.ServiceCallProcessor;
import com.draronex.appcore.zoo.ZooCallServiceProcessor;
import com.draronex.appcore.zoo.ZooCodeHandler;
import com.draronex.appcore.zoo.ZooHandler;
import com.draronex.appcore.zoo.ZooInfoHandler;
import com.draronex.appcore.zoo.ZooPayHandler;
import com.draronex.appcore.zoo.ZooStatusHandler;
import com.draronex.diagnostic.common.PacketBytes.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.bluetooth2.Packet;
import app.pelnezo.DavmServiceClient;


import io.netty.buffer.ByteBufUtil;

import java.io.UnsupportedEncodingException;

public final class ZooDispatchHandler extends BaseProcessor {

    public Packet request;
    /**
     * Static, so one pay handler and one cloud processor are created lazily and shared by every
     * dispatcher and request. All other handler types are created new for each packet.
     */
    public static ZooPayHandler payHandler;
    public static CloudServiceProcessor cloudProcessor;

    public ZooDispatchHandler(DiagnosisSession diagnosisContext) {
        super(diagnosisContext, 0x11);
    }

    /**
     * Builds a command payload from the command's high and low byte, then the value's ASCII bytes,
     * then a zero byte. Example: command 0x67 with value "AB" gives length 5 and the bytes 0x00,
     * 0x67, 'A', 'B', 0. With a null or empty value, the result is the three bytes 0x00, 0x67, 0.
     */
    public final byte[] buildCommand(int command, String value) {
        byte[] valuePayload = null;
        if(!TextUtils.isEmpty(value)) {
            try {
                // If ASCII is unsupported, the exception is swallowed and the command is built as
                // if no value was given.
                valuePayload = value.getBytes("ASCII");
            }catch (UnsupportedEncodingException ex) {

            }
        }
        int extLen = 0;
        if(valuePayload != null) {
            extLen = valuePayload.length;
        }
        // Two command bytes plus one terminating zero around the value bytes.
        int length = 1 + 2 + extLen;
        byte[] commandPayload = new byte[length];
        // Only the low 16 bits of command are kept.
        commandPayload[0] = (byte)((command & 0xff00) >> 8);
        commandPayload[1] = (byte)(command & 0xff);
        //command payload itself contains tail nil
        if (valuePayload == null) {
            commandPayload[2] = 0; //null
        } else {
            System.arraycopy(valuePayload, 0, commandPayload, 2, valuePayload.length);
            commandPayload[length - 1] = 0;
        }
        return commandPayload;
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

    /**
     * Writes the packet to the shared buffer and stores its bytes and a timestamp in parameter
     * before sending.
     */
    public final void sendReply(Packet packet) {
        packet.writeTo(diagnosisContext.buffer);
        diagnosisContext.parameter.setMessageContent(ByteBufUtil.getBytes(diagnosisContext.buffer));
        diagnosisContext.parameter.setMessageTime(new Date());
        diagnosisContext.sendDavmRequest();
    }

    public final void sendText(String text) {
        diagnosisContext.message.setBody(text);
        diagnosisContext.message.setCode(17);
        diagnosisContext.notifyListener();
    }

    @Override
    public final void onRequest(DAVMServiceClient serviceClient, Packet packet, DAVMNotification notification) {
        this.request = packet;
        // Flags 1 to 12 map to handlers, with 2 and 3 sharing EmulateHandler; any other flag
        // leaves handler null.
        int ioselType = packet.getHeader().getFixedHeader().getFlag();

        ZooHandler handler = null;
        switch (ioselType) {
            case 1: {
                handler = new ZooStatusHandler();
                break;
            }
            case 2:
            case 3: {
                handler = new EmulateHandler();
                break;
            }
            case 4: {
                if (payHandler == null) {
                    payHandler = new ZooPayHandler();
                }
                handler = payHandler;
                break;
            }
            case 5: {
                handler = new ZooInfoHandler();
                break;
            }
            case 6: {
                handler = new ZooCodeHandler();
                break;
            }
            case 7: {
                handler = new OnlineDataDownloadHandler();
                break;
            }
            case 8: {
                if (cloudProcessor == null) {
                    cloudProcessor = new CloudServiceProcessor();
                }
                handler = cloudProcessor;
                break;
            }
            case 9: {
                handler = new OssDownloadProcessor();
                break;
            }
            case 10: {
                handler = new ZooCallServiceProcessor();
                break;
            }
            case 11: {
                handler = new FileTransferProcessor();
                break;
            }
            case 12: {
               handler = new ServiceCallProcessor();
               break;
            }
            default: {
                break;
            }
        }

        if (handler != null) {
            // Each handler gets the detail's button mode as counter, the session core, the session
            // itself, this dispatcher as responder and the packet as link.
            handler.counter = packet.getHeader().getDetail().getButtonMode();
            handler.appContext = diagnosisContext.core;
            handler.responder = this;
            handler.diagnosisContext = diagnosisContext;

            ZooMessage message = new ZooMessage();
            // zooType repeats the flag that chose the handler; subType starts at 0.
            message.zooType = packet.getHeader().getFixedHeader().getFlag();
            message.subType = 0;
            handler.link = packet;
            handler.message = message;

            ByteReader byteReader = new ByteReader();
            byte[] payload =packet.getPayload();
            int payloadOffset = packet.getPayloadOffset();
            byteReader.data = payload;
            byteReader.position = payloadOffset;

            // Exceptions from handle are printed, and the session is unlocked with 65532.
            try {
                handler.handle(byteReader);
            } catch (Exception ex) {
                ex.printStackTrace();
                diagnosisContext.unlockWithKey(65532);
            }

        } else {
            // Unhandled flags unlock the session with 65532 without notifying the listener.
            diagnosisContext.unlockWithKey(65532);
        }
    }

    @Override
    public final boolean handleInput(UserInput input){
        // Key 65532 sets that key on the stored request and unlocks the session instead of sending
        // the request.
        if (input.key == 65532) {
            this.request.getHeader().getFixedHeader().setKey(65532);
            diagnosisContext.unlockWithKey(65532);
        } else {
            if (input.values == null || input.values.length == 0)
                return true;
            // Only key 17 is processed, and its first value is parsed by Integer.valueOf, which
            // throws on non-numeric text. Any other key with values returns true without action.
            if(input.key == 17) {
                int codeValue = Integer.valueOf(input.values[0]);
                byte[] payload = null;
                String strPayload;
                switch (codeValue) {
                    // Codes 0x65, 0x66, 0x68 and 0x69 carry no value. 0x67 needs a second value as
                    // its text, and other codes are ignored.
                    case 0x65:
                    case 0x66:
                    case 0x68:
                    case 0x69:
                        payload = this.buildCommand(codeValue, null);
                        break;
                    case 0x67:
                        if (input.values.length < 2)
                            return true;
                        strPayload = input.values[1];
                        payload = this.buildCommand(codeValue, strPayload);
                        break;
                    default:
                        return true;
                }
                // The command replaces the stored request's payload, and the request goes back
                // through dispatchRequest.
                request.setPayload(payload);
                dispatchRequest(null, request, null);
            }
        }
        return true;
    }
}
