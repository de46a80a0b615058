/*
 * Bridges immobiliser requests from the DAVM service to a USB vehicle interface and answers each
 * one by rewriting the same Packet and sending it back through the session. onRequest branches on
 * the request's fixed-header flag. Flag 0 opens and configures the serial port and starts a
 * Kc501Device channel. Flag 1 writes the request's data and waits for a reply, either as raw bytes
 * or as a parsed 0x80 frame. Flag 2 sets the read timeout. The buffer, writeIndex and timeout
 * fields carry state between calls. awaitingConnect is raised when no usable device is present and
 * lowered by onStop or by handleInput.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import android.util.Log;

import com.draronex.appcore.diagnosis.message.MsgMessage;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.bluetooth2.DisabledCopyInstaller;
import app.bluetooth2.Kc501Device;
import app.bluetooth2.Packet;
import app.bluetooth2.UsbVciDevice;
import app.pelnezo.DavmServiceClient;

import io.netty.buffer.ByteBufUtil;

import util.RegexUtils;

import update.NullChecks;

import usb.serial.UsbSerialDriver;
import usb.serial.UsbSerialPort;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Relays immobiliser box requests between the DAVM service and a KC501 device on USB.
 */
public final class ImmoProcessor extends BaseProcessor {

    /**
     * Count of bytes held in buffer. It persists across read iterations and is cleared when a
     * request starts reading.
     */
    public int writeIndex = 0;
    /**
     * Receive area for the framed read path; frames are always parsed from index 0, so one reply
     * can use at most 2048 bytes, and once it is full the read is asked for zero bytes.
     */
    public byte[] buffer = new byte[2048];
    /**
     * Read wait in milliseconds for both read loops in flag 1; flag 2 replaces it, and it starts
     * at two seconds.
     */
    public long timeout = 2000L;

    /**
     * Volatile so a change made in onRequest is seen by a thread that calls isV0Type, onStop or
     * handleInput.
     */
    public volatile boolean awaitingConnect = false;

    public ImmoProcessor(DiagnosisSession session) {
        super(session, 21);
    }

    @Override
    public final boolean isV0Type() {
        // True from the moment the connect-device notification is sent until onStop runs or
        // handleInput accepts key 1.
        return awaitingConnect;
    }

    @Override
    public final void onStart(int notificationCode) {
        DiagnosisSession session = context;
        // Only tries to attach a device when the session has no dispatcher yet, so an existing
        // device is never disturbed.
        if (session.requestDispatcher == null) {
            usb.UsbDeviceProvider usbProvider = UsbVciDevice.getSharedManager(session.context);
            // Asks the provider to attach the first allowed device, then waits one second on the
            // calling thread for the attach to arrive. Nothing is opened here.
            if (usbProvider.attachFirstDevice()) {
                Log.d("IMMOProcessor", "detect a kc501 device manually.");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void onStop(int notificationCode) {
        awaitingConnect = false;
    }

    @Override
    public final void onRequest(DAVMServiceClient client, Packet request, DAVMNotification davmNotification) {
        boolean portOpen;
        byte[] result = null;
        List frames;
        FrameInfo frameInfo = null;
        // When the settings do not report immo box support, the request goes to the last else,
        // which replies with key 65532 and leaves the payload unchanged.
        if (context.settings.getCapabilities().getSupportImmoBox()) {
            UsbVciDevice usbVciDevice = context.requestDispatcher;
            // With no device, or when isSupported() returns true, the request itself gets no
            // reply; the user instead gets a code 4 notification and awaitingConnect is set.
            if (usbVciDevice == null || usbVciDevice.isSupported()) {
                // May block the calling thread for one second while an attach is awaited.
                onStart(21);
                Log.d("IMMOProcessor", "notify user connecting kc501 is required...");
                awaitingConnect = true;
                MsgMessage message = new MsgMessage();
                message.title = "";
                message.flag = 0;
                message.index = 0;
                message.text = "R.text.ConnectKCXXX";
                context.notification.setBody(message.getBodyStr());
                context.notification.setCode(4);
                context.sendNotification();
            } else {
                switch (request.getHeader().getFixedHeader().getFlag()) {
                    case 0:
                        UsbVciDevice device = context.requestDispatcher;
                        // Starts the dispatcher before the open, so a device that exists but was
                        // never started is still usable.
                        if (!device.isStarted()) {
                            device.start();
                        }
                        boolean success = false;
                        if (!device.isSupported()) {
                            // ready makes the open happen once: every later flag 0 reuses busy, so
                            // an open that failed is not retried on this path.
                            if (device.ready) {
                                portOpen = device.busy;
                            } else {
                                device.ready = true;
                                // opened, portOpen and busy all take the single result of open().
                                boolean open = device.opened = device.serialDriver.openUsb();
                                device.portOpen.set(open);
                                portOpen = device.opened;
                                device.busy = portOpen;
                            }
                            if (portOpen) {
                                UsbSerialPort usbSerialPort = device.serialDriver;
                                if (!usbSerialPort.useSerialPort) {
                                    UsbSerialDriver usbSerialDriver = usbSerialPort.driver;
                                    // CDC-class devices and vendor id 1155 get their rate through
                                    // a line-coding control request (32 is the CDC SET_LINE_CODING
                                    // request code); every other device goes through setBaudRate.
                                    if (!RegexUtils.isCdcDevice(usbSerialDriver.device) && !RegexUtils.isCdcAcmDevice(usbSerialDriver.device) && !RegexUtils.isCdcSerialDevice(usbSerialDriver.device) && usbSerialDriver.device.getVendorId() != 1155) {
                                        // A -1 result is only logged, and the remaining line
                                        // settings are still applied.
                                        if (usbSerialDriver.setBaudRate(52355, 7) == -1) {
                                            Log.i(usbSerialDriver.logTag, "SetBaudRate failed!");
                                        }
                                    } else {
                                        // line coding rate 115200 (0x0001C200), little-endian
                                        byte[] lineCoding = usbSerialDriver.getLineCoding();
                                        // Only the first four bytes, the rate, are overwritten;
                                        // the rest of the structure from getLineCoding is sent as
                                        // it is.
                                        lineCoding[0] = (byte) 0;
                                        lineCoding[1] = (byte) 194;
                                        lineCoding[2] = (byte) 1;
                                        lineCoding[3] = (byte) 0;
                                        usbSerialDriver.sendCdcCommand(32, lineCoding);
                                    }
                                    // Eight data bits, parity reset and flow-control mode 0 are
                                    // applied after either rate path.
                                    usbSerialPort.driver.setDataBitsEight();
                                    usbSerialPort.driver.resetParity();
                                    usbSerialPort.driver.setFlowControlMode(0);
                                }
                                Kc501Device channel = device.rpcChannel;
                                // A missing or stopped channel is replaced by a new Kc501Device on
                                // the same serial driver, so flag 1 finds a running channel after
                                // a successful flag 0.
                                if (channel == null || !channel.isStarted()) {
                                    Kc501Device newChannel = new Kc501Device(device.serialDriver);
                                    device.rpcChannel = newChannel;
                                    newChannel.start();
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // The payload is sent back unchanged; only the key tells the caller
                            // whether the open and channel start worked (65530) or not (65532).
                            request.getHeader().getFixedHeader().setKey(65530);
                            request.writeTo(context.buffer);
                            context.parameter.setMessageTime(new Date());
                            // The message content is a copy of the bytes the request has just
                            // written into context.buffer, stamped with the current time, and it
                            // is sent by sendDavmRequest.
                            context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
                        } else {
                            request.getHeader().getFixedHeader().setKey(65532);
                            request.writeTo(context.buffer);
                            context.parameter.setMessageTime(new Date());
                            context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
                        }
                        context.sendDavmRequest();
                        return;

                    case 1:
                        UsbVciDevice selectedDevice = context.requestDispatcher;
                        int deviceType = selectedDevice.getDeviceType();
                        // The device type, or 4 when the device is not started, goes through
                        // NullChecks.minusOne. A result of 0 selects the raw read, 1 or 2 the
                        // framed read, and any other value an immediate 65532 reply.
                        int frameType = NullChecks.minusOne(selectedDevice.isStarted() ? deviceType : 4);
                        if (frameType == 0) {
                            UsbVciDevice vciDevice = context.requestDispatcher;
                            byte[] payload = request.getPayload();
                            int dataOffset = request.getPayloadOffset();
                            // The payload holds a two-byte big-endian length and then the data.
                            // For example, 00 03 AA BB CC gives sendLength 3 and copies AA BB CC.
                            // If fewer bytes follow, arraycopy throws; a payload that is empty or
                            // shorter than two bytes reaches the throw below.
                            if (!(payload == null || payload.length == 0)) {
                                if (dataOffset + 2 <= payload.length) {
                                    int sendLength = (((payload[dataOffset] & 0xff) << 8) | (payload[dataOffset + 1] & 0xff)) & 0xffff;
                                    byte[] sendData = new byte[sendLength];
                                    if (sendLength > 0) {
                                        System.arraycopy(payload, dataOffset + 2, sendData, 0, sendLength);
                                    }
                                    if (sendLength > 0) {
                                        logHex(sendData, "IMMOProcessor:send", sendLength);
                                        // The send is attempted only on an opened device. A
                                        // failure is only logged, and the read below still runs.
                                        boolean writeFailed = !vciDevice.opened;
                                        if (!writeFailed) {
                                            writeFailed = !vciDevice.send(sendData, 1000);
                                        }
                                        if (writeFailed) {
                                            Log.d("IMMOProcessor", "数据写入失败...");
                                        }
                                    }
                                    // Polls the channel without pausing until the first non-empty
                                    // read or until timeout has passed, and takes everything
                                    // readable in one go.
                                    result = new byte[0];
                                    long startTime = System.currentTimeMillis();
                                    while (true) {
                                        if (System.currentTimeMillis() - startTime > timeout) {
                                            Log.d("IMMOProcessor", "read timeout.");
                                            break;
                                        }
                                        Kc501Device channel = vciDevice.rpcChannel;
                                        // Throws NullPointerException when no channel exists, for
                                        // instance if flag 0 never created one.
                                        Objects.requireNonNull(channel);
                                        // Holding this class lock makes the readable check and the
                                        // read one step with respect to any other code that locks
                                        // the same object.
                                        synchronized (DisabledCopyInstaller.class) {
                                            if (channel.isStarted() && channel.mUsbBytes.isReadable()) {
                                                int readableBytes = channel.mUsbBytes.readableBytes();
                                                result = new byte[readableBytes];
                                                channel.mUsbBytes.readBytes(result, 0, readableBytes);
                                            } else {
                                                result = new byte[0];
                                            }
                                        }
                                        if (result.length != 0) {
                                            break;
                                        }
                                    }
                                    logHex(result, "IMMOProcessor:read", result.length);
                                    Log.d("IMMOProcessor", "读取结束...");
                                    // For example, three bytes read give reply 00 03 b0 b1 b2 with
                                    // key 65530.
                                    if (result.length > 0) {
                                        request.getHeader().getFixedHeader().setKey(65530);
                                        // two-byte big-endian length followed by the data read
                                        byte[] reply = new byte[result.length + 2];
                                        for (int index = 2; index < result.length + 2; index++) {
                                            reply[index] = result[index - 2];
                                        }
                                        int length = result.length;
                                        reply[0] = (byte) ((length >> 8) & 255);
                                        reply[1] = (byte) (length & 255);
                                        request.setPayload(reply);
                                    } else {
                                        // A timeout with nothing read answers 65532 and a zero
                                        // length.
                                        request.getHeader().getFixedHeader().setKey(65532);
                                        request.setPayload(new byte[]{0, 0});
                                    }
                                    request.writeTo(context.buffer);
                                    context.parameter.setMessageTime(new Date());
                                    context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
                                    context.sendDavmRequest();
                                    return;
                                }
                            }
                            throw new IndexOutOfBoundsException();
                        } else if (frameType == 1 || frameType == 2) {
                            UsbVciDevice vciDevice = context.requestDispatcher;

                            byte[] payload = request.getPayload();
                            int dataOffset = request.getPayloadOffset();
                            if (!(payload == null || payload.length == 0)) {
                                if (dataOffset + 2 <= payload.length) {
                                    int sendLength = 0xffff & (((payload[dataOffset] & 0xff) << 8) | (payload[dataOffset + 1] & 0xff));
                                    byte[] sendData = new byte[sendLength];
                                    if (sendLength > 0) {
                                        System.arraycopy(payload, dataOffset + 2, sendData, 0, sendLength);
                                    }
                                    // Unlike the raw path, this one tolerates a null dispatcher:
                                    // nothing is sent, and the loop below ends at the disconnect
                                    // check.
                                    if (sendLength > 0 && vciDevice != null && ((!vciDevice.opened) || !vciDevice.send(sendData, 1000))) {
                                        Log.d("IMMOProcessor", "数据写入失败...");
                                    }
                                    // Clears leftovers so that this request's frames are parsed
                                    // from the start of buffer.
                                    writeIndex = 0;
                                    long startTime = System.currentTimeMillis();
                                    boolean received = false;
                                    while (true) {
                                        if (System.currentTimeMillis() - startTime > timeout) {
                                            Log.d("IMMOProcessor", "read timeout.");
                                            break;
                                        }
                                        FrameInfo last;
                                        try {
                                            Kc501Device channel = vciDevice != null ? vciDevice.rpcChannel : null;
                                            if (channel == null) {
                                                received = false;
                                                Log.e("IMMOProcessor", ">>>>>>>>>>>>>>>>>>usb disconnect");
                                                break;
                                            }
                                            byte[] readBuffer = buffer;
                                            // Appends at writeIndex into the free space left in
                                            // buffer.
                                            int readCount = channel.readBytes(readBuffer, writeIndex, readBuffer.length - writeIndex);
                                            // A read of zero or fewer bytes just polls again; the
                                            // timeout is checked at the top of the loop.
                                            if (readCount <= 0) {
                                                continue;
                                            }
                                            writeIndex += readCount;
                                            Log.d("IMMOProcessor", "this.writeIndex=" + writeIndex);
                                            // Device type 3 uses frames whose length field counts
                                            // the whole frame. Other types use address-matched
                                            // frames whose length counts only the data.
                                            if (vciDevice.getDeviceType() == 3) {
                                                frames = parseFramesAlt(buffer, writeIndex);
                                            } else {
                                                // parseFrames matches sendData[1] and sendData[2];
                                                // a shorter request, such as a pure read, has no
                                                // address to match.
                                                frames = parseFrames(sendData, buffer, writeIndex);
                                            }
                                            // If the parser returns no frame, the bytes read so
                                            // far are dropped and reading starts again at index 0.
                                            if (frames.size() <= 0) {
                                                writeIndex = 0;
                                                continue;
                                            }
                                            // Only the last frame decides; earlier complete frames
                                            // in the same buffer are not used for the reply.
                                            last = (FrameInfo) frames.get(frames.size() - 1);
                                            if (!last.complete) {
                                                Log.d("IMMOProcessor", "continue receive,current size:" + (writeIndex - last.offset) + ",packsize:" + last.length + ".");
                                                continue;
                                            }
                                            // Set only once the last frame is complete. After that
                                            // it is not cleared, so a later timeout still replies
                                            // with this frame.
                                            received = true;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            continue;
                                        }
                                        try {
                                            // reads the frame's header bytes; an offset out of range throws here
                                            if (vciDevice.getDeviceType() == 3) {
                                                byte headerByte1 = buffer[last.offset + 1];
                                                byte headerByte2 = buffer[last.offset + 2];
                                            } else {
                                                byte headerByte1 = buffer[last.offset + 3];
                                                byte headerByte2 = buffer[last.offset + 4];
                                            }
                                            // writeIndex is reset only here and when no frame
                                            // start is found. After a timeout or a disconnect, the
                                            // leftover bytes stay until the next request clears
                                            // them.
                                            writeIndex = 0;
                                            frameInfo = last;
                                            break;
                                        } catch (Exception e) {
                                            // If the header read throws, the loop keeps polling.
                                            // Because received is already true, the eventual
                                            // timeout answers with this frame.
                                            frameInfo = last;
                                            e.printStackTrace();
                                        }
                                    }
                                    // Framed replies mark the result with setSelectedIndex (65530
                                    // or 65532) instead of setKey, which the other replies use.
                                    Packet.FixedHeader header = request.getHeader().getFixedHeader();
                                    if (received) {
                                        header.setSelectedIndex(65530);
                                        byte[] frameBuffer = buffer;
                                        int frameOffset = frameInfo.offset;
                                        int frameLength = frameInfo.length;
                                        byte[] reply;
                                        // For example, a frame at offset 10 with length 8 gives
                                        // reply 00 08 followed by buffer[10..17]. A frame that
                                        // runs past the buffer's end still gets 65530, but with a
                                        // zero length.
                                        if (frameBuffer == null || frameBuffer.length == 0 || frameBuffer.length < frameOffset + frameLength) {
                                            reply = new byte[]{0, 0};
                                        } else {
                                            reply = new byte[frameLength + 2];
                                            reply[0] = (byte) ((frameLength >> 8) & 255);
                                            reply[1] = (byte) (frameLength & 255);
                                            System.arraycopy(frameBuffer, frameOffset, reply, 2, frameLength);
                                        }
                                        request.setPayload(reply);
                                    } else {
                                        header.setSelectedIndex(65532);
                                        request.setPayload(new byte[]{0, 0});
                                    }
                                    request.writeTo(context.buffer);
                                    context.parameter.setMessageTime(new Date());
                                    context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
                                    context.sendDavmRequest();
                                    return;
                                }
                            }
                            throw new IndexOutOfBoundsException();
                        } else {
                            // This reply goes out through sendResponse, not through the
                            // context.parameter path used elsewhere.
                            request.getHeader().getFixedHeader().setKey(65532);
                            request.setPayload(new byte[]{0, 0});
                            sendResponse(request);
                            return;
                        }

                    case 2:
                        // This reply keeps the request's key, sets an empty two-byte payload and
                        // is sent before the clamp below, so the log shows the value the caller
                        // asked for.
                        byte[] timeoutPayload = request.getPayload();
                        int payloadOffset = request.getPayloadOffset();
                        if (timeoutPayload == null || timeoutPayload.length == 0 || payloadOffset + 4 > timeoutPayload.length) {
                            throw new IndexOutOfBoundsException();
                        } else {
                            // four-byte big-endian unsigned timeout in milliseconds
                            timeout = ((long) (((timeoutPayload[payloadOffset] & 0xff) << 24) | ((timeoutPayload[payloadOffset + 1] & 0xff) << 16) | ((timeoutPayload[payloadOffset + 2] & 0xff) << 8) | (timeoutPayload[payloadOffset + 3] & 0xff))) & 4294967295L;
                            request.setPayload(new byte[]{0, 0});
                            request.writeTo(context.buffer);
                            context.parameter.setMessageTime(new Date());
                            context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
                            context.sendDavmRequest();
                            Log.d("IMMOProcessor", "current timeout:" + timeout);
                            long current = timeout;
                            // For example, 00 00 27 10 gives 10000 ms, which lies in 10000..60000
                            // and becomes 60000. A value of 5000 stays 5000. A value of 0 ends
                            // each read loop as soon as more than a millisecond has passed.
                            if (current >= 10 * 1000 && current <= 60 * 1000) {
                                timeout = 60 * 1000;
                                return;
                            }
                        }
                        return;

                    default:
                        // Any other flag gets no reply at all.
                        return;
                }
            }
        } else {
            request.getHeader().getFixedHeader().setKey(65532);
            request.writeTo(context.buffer);
            context.parameter.setMessageTime(new Date());
            context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
            context.sendDavmRequest();
        }
    }

    @Override
    public final void onDummyRequest(DavmServiceClient davmServiceClient, Packet response, DummyDAVMNotification dummyDAVMNotification) {
        // onRequest uses only the packet and the session, so the null client and notification
        // passed here are never read.
        onRequest(null, response, null);
    }

    /**
     * offset is the index of the frame's 0x80 byte in buffer. length is the whole frame size, or
     * -1 while the length bytes have not arrived. complete means every byte lies within the
     * scanned count.
     */
    public final class FrameInfo {
        public int length;
        public int offset;

        public boolean complete;
    }

    /**
     * Finds frames starting with 0x80 whose next two bytes hold the frame length in their low 12 bits.
     */
    public final List parseFramesAlt(byte[] buf, int len) {
        List frames = new ArrayList();

        // Scanning moves past each 0x80 before checking the bytes that follow, so a rejected start
        // resumes at the next byte.
        int offset = 0;
        while (offset < len) {
            int flag = buf[offset] & 0xff;
            offset++;
            if (flag != 128) {
                continue;
            }
            FrameInfo frameInfo;
            int frameStart;
            if (len - offset >= 2) {
                // For example, with len 5, bytes 80 00 05 AA BB give frameLength 5, bodyStart 3
                // and remaining 2, so a complete frame is found at offset 0 with length 5. The
                // mask also turns a field of 0x1005 into 5.
                int lengthField = ((buf[offset] & 0xff) << 8) | (buf[offset + 1] & 0xff);
                int bodyStart = offset + 2;
                int frameLength = lengthField & 4095;
                int remaining = frameLength - 3;
                // A frame length under 3 cannot even hold its own header, such as 80 00 01, so
                // that start is skipped.
                if (remaining < 0) {
                    continue;
                }
                if (len - bodyStart >= remaining) {
                    FrameInfo frameInfo1 = new FrameInfo();
                    frameInfo1.complete = true;
                    frameInfo1.length = frameLength;
                    frameInfo1.offset = bodyStart - 3;
                    frames.add(frameInfo1);
                    // Scanning jumps past a complete frame, so bytes inside it are never taken for
                    // a new start.
                    offset = bodyStart + remaining;
                    continue;
                }
                // The first incomplete frame is added as the last entry and ends the scan; the
                // caller then waits for more bytes.
                frameInfo = new FrameInfo();
                frameInfo.complete = false;
                frameInfo.length = frameLength;
                frameStart = bodyStart - 3;
            } else {
                frameInfo = new FrameInfo();
                frameInfo.complete = false;
                // A 0x80 with fewer than two bytes after it gets length -1 and an offset at the
                // 0x80 itself.
                frameInfo.length = -1;
                frameStart = offset - 1;
            }
            frameInfo.offset = frameStart;
            frames.add(frameInfo);
            break;
        }

        return frames;
    }

    /**
     * Finds frames starting with 0x80 followed by the address bytes header[2] and header[1]
     * (any two bytes when header is shorter than three), a two-byte data length, the data and
     * one trailing byte.
     */
    public final List parseFrames(byte[] header, byte[] buf, int len) {
        List frames = new ArrayList();

        int offset = 0;
        while (offset < len) {
            int flag = buf[offset] & 0xff;
            offset++;
            if (flag != 128) {
                continue;
            }
            FrameInfo frameInfo;
            int start;
            if (len - offset >= 2) {
                // The first address byte must equal header[2] and the second header[1]. For
                // example, request bytes x 12 34 require a frame starting 80 34 12. On a mismatch
                // both bytes are skipped.
                if (header.length > 2 && (buf[offset] & 0xff) != (header[2] & 0xff)) {
                    offset += 2;
                    continue;
                }
                if (header.length > 2 && (buf[offset + 1] & 0xff) != (header[1] & 0xff)) {
                    offset += 2;
                    continue;
                }
                offset += 2;
                if (len - offset >= 2) {
                    int dataLength = ((buf[offset] & 0xff) << 8) | (buf[offset + 1] & 0xff);
                    int dataStart = offset + 2;
                    // One byte after the data is counted, so a frame totals 0x80, two address
                    // bytes, two length bytes, the data and that byte. For example, 80 34 12 00 02
                    // AA BB CC with len 8 is complete at offset 0 with length 8.
                    int remaining = dataLength + 1;
                    if (len - dataStart >= remaining) {
                        FrameInfo frameInfo1 = new FrameInfo();
                        frameInfo1.complete = true;
                        frameInfo1.length = dataLength + 5 + 1;
                        frameInfo1.offset = dataStart - 5;
                        frames.add(frameInfo1);
                        offset = dataStart + remaining;
                        continue;
                    }
                    frameInfo = new FrameInfo();
                    frameInfo.complete = false;
                    frameInfo.length = dataLength + 5 + 1;
                    start = dataStart - 5;
                } else {
                    frameInfo = new FrameInfo();
                    frameInfo.complete = false;
                    frameInfo.length = -1;
                    // The address matched but the length bytes have not arrived, so the offset
                    // steps back three bytes to the 0x80.
                    start = offset - 3;
                }
            } else {
                frameInfo = new FrameInfo();
                frameInfo.complete = false;
                frameInfo.length = -1;
                start = offset - 1;
            }
            frameInfo.offset = start;
            frames.add(frameInfo);
            break;
        }

        return frames;
    }

    @Override
    public final boolean handleInput(UserInput userInput) {
        // Only key 1 is handled; any other key returns false.
        if (userInput.key != 1) {
            return false;
        }

        // Unlocks the session with 65532 and then clears the wait for a device.
        context.unlockWithKey(65532);
        awaitingConnect = false;

        return true;
    }

    /**
     * Logs the first count bytes of data as hex, each followed by a space; for example, 0A FF
     * gives "0A FF ". count must not exceed data.length, and an empty array logs nothing.
     */
    public static void logHex(byte[] data, String tag, int count) {
        if (data.length > 0) {
            StringBuilder sb = new StringBuilder(data.length * 3);
            for (int index = 0; index < count; index++) {
                sb.append(String.format(Locale.ENGLISH, "%02X ", Integer.valueOf(data[index] & 255)));
            }
            Log.d(tag, sb.toString());
        }
    }

}
