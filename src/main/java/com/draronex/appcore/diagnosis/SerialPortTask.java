/*
 * Connects diagnosis packets to a local serial port, with the packet flag choosing the operation.
 * Flag 0 powers the VCI, sets its wire-boot mode from device characteristics, opens a port and
 * reports the result. Flag 1 sends a length-prefixed frame, then waits up to timeoutMillis for one
 * chunk from receiveQueue and returns it. Flag 2 sets that timeout. The serial listener callback
 * fills receiveQueue on its own thread while onRequest drains it. Each branch replies through the
 * same steps: write the packet into context.buffer, stamp the time, copy the bytes, and call
 * sendDavmRequest.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.common.SystemPropertyReader;
import app.bluetooth2.ConnectionParameters;
import app.bluetooth2.Packet;
import app.pelnezo.DavmServiceClient;
import app.serial.SerialDataListener;
import app.serial.SerialPortUtils;
import app.util.DebugFlag;
import update.NullChecks;
import appcontext.AppContextHolder;

import io.netty.buffer.ByteBufUtil;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class SerialPortTask extends BaseProcessor implements SerialDataListener {

    /**
     * Filled by onSerialDataAvailable and polled by onRequest. The concurrent queue lets the
     * listener thread and the request thread share it.
     */
    public ConcurrentLinkedQueue<byte[]> receiveQueue = new ConcurrentLinkedQueue<>();
    public SerialPortUtils serialPort = SerialPortUtils.Holder.INSTANCE;
    public boolean debugLog = DebugFlag.Holder.INSTANCE.enabled;
    /**
     * Stays 0 until a flag 2 packet arrives. With 0, a flag 1 wait loop never runs and the reply
     * carries no data.
     */
    public long timeoutMillis;

    public SerialPortTask(DiagnosisSession context) {
        super(context, 29);
    }

    @Override
    public final void onDummyRequest(DavmServiceClient client, Packet response, DummyDAVMNotification messageBean) {
        onRequest(null, response, null);
    }

    @Override
    public final void onStart(int function) {

    }

    @Override
    public final void onStop(int function) {

    }

    @Override
    public final void onRequest(DAVMServiceClient searcher, Packet response, DAVMNotification davmMessage) {

        int flag = response.getHeader().getFixedHeader().getFlag();
        if (flag == 0) {
            Context appContext = AppContextHolder.getContext();
            DeviceCompat.hasVciCharacters(appContext);
            DeviceCompat.powerOnVci(appContext);
            CommonUtils.sleepQuietly(100);

            // Mode 0 checks a system property for "RV", mode 1 checks a Settings string that
            // defaults to "" when empty, and any other mode turns wire boot off.
            int type = NullChecks.minusOne(DeviceCompat.getDeviceMode(AppContextHolder.getContext()));
            boolean wireBoot;
            switch (type) {
                case 0:
                    String cpuCharacters = SystemPropertyReader.getSystemProperty("ro.product.characters");
                    wireBoot = cpuCharacters.contains("RV");
                    break;
                case 1:
                    String mtkCharacters = Settings.System.getString(AppContextHolder.getContext().getContentResolver(),
                            "draronex_characters");
                    if (TextUtils.isEmpty(mtkCharacters)) {
                        mtkCharacters = "";
                    }

                    wireBoot = mtkCharacters.contains("RV");
                    break;
                default:
                    wireBoot = false;
                    break;
            }

            DeviceCompat.setVciWireBoot(appContext, wireBoot);

            // Port choice goes from the configured custom port, to the connection parameter, to
            // "/dev/ttyS4".
            String port = context.settings.getConfig().getCustomSerialPort();
            if (TextUtils.isEmpty(port)) {
                port = ConnectionParameters.getSerialPortPath(AppContextHolder.getContext());
            }

            if (TextUtils.isEmpty(port)) {
                port = "/dev/ttyS4";
            }

            // Everything from the last "|" onward is dropped; for example, "/dev/ttyS4|x" becomes
            // "/dev/ttyS4".
            if (port.contains("|")) {
                port = port.substring(0, port.lastIndexOf("|"));
            }

            Log.d("PtTpms", ">>>>>>>>>当前通讯的串口:" + port);

            // 0xfffa is sent back on success and 0xfffc when opening throws IOException. The reply
            // goes out either way.
            int code = 0xfffa;
            try {
                serialPort.open(port, this);
            } catch (IOException e) {
                code = 0xfffc;
                Log.e("PtTpms", ">>>>>>>>>打开串口失败:" + port);
            }

            response.getHeader().getFixedHeader().setKey(code);

            response.writeTo(context.buffer);
            // The buffer is stamped and copied into the parameter before sendDavmRequest, which
            // then sends those bytes.
            context.parameter.setMessageTime(new Date());
            context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
            context.sendDavmRequest();
        } else if (flag == 1) {
            byte[] content = response.getContent();
            int offset = response.getContentOffset();
            if (content != null && content.length != 0 && offset + 2 <= content.length) {
                // The payload starts with a 16-bit big-endian length; for example, bytes 0x00 0x05
                // give len 5, which must fit in the content after those two bytes.
                int len = (content[offset] & 0xff) << 8 | (content[offset + 1] & 0xff);
                len &= 0xffff;
                if (offset + 2 + len > content.length) {
                    throw new IndexOutOfBoundsException();
                }
                byte[] data = new byte[len];
                if (len > 0) {
                    System.arraycopy(content, offset + 2, data, 0, len);
                    // A zero-length request only reads, so queued frames are kept for it.
                    receiveQueue.clear();
                }

                // The frame is sent even when len is 0, in which case an empty array goes to the
                // port.
                serialPort.port.send(data);

                if (debugLog && len > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < data.length; ++i) {
                        String hex = String.format(Locale.ENGLISH, "%02X ", data[i] & 0xff);
                        sb.append(hex);
                    }
                    Log.d("serialPort:send->", sb.toString());
                }

                // wait for the reply until the timeout elapses
                byte[] responseData = null;
                // The timer starts after the send, so the timeout covers only the wait for a
                // reply.
                long start = System.currentTimeMillis();
                // Busy-polls until a chunk arrives or the timeout passes. Only one chunk is taken,
                // and later chunks are dropped before the next request with data is sent.
                while ((System.currentTimeMillis() - start) < timeoutMillis) {
                    responseData = receiveQueue.poll();
                    if (responseData != null) {
                        break;
                    }
                }

                // A timeout is only logged. The reply below is still marked success and wraps
                // whatever was polled, which may be null.
                if (responseData == null || responseData.length == 0) {
                    Log.e("SerialPort", ">>>>>read data null,receive timeout," + System.currentTimeMillis());
                }

                response.setContent(PacketBytes.withLengthPrefix(responseData));
                response.getHeader().getInfo().setKey(0xfffa); //success
                response.writeTo(context.buffer);
                context.parameter.setMessageTime(new Date());
                context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
                context.sendDavmRequest();

            } else {
                // Null or empty content, or content with fewer than two bytes after the offset,
                // throws here.
                throw new IndexOutOfBoundsException();
            }
        } else if (flag == 2) {
            //reset timeout
            byte[] content = response.getContent();
            int offset = response.getContentOffset();
            // The timeout needs four content bytes after the offset.
            if (content == null || content.length == 0 || offset + 4 > content.length) {
                throw new IndexOutOfBoundsException();
            }

            // The four bytes are read as an unsigned 32-bit big-endian value; for example, 0x00
            // 0x00 0x27 0x10 gives 10000 ms.
            timeoutMillis = ((content[offset] & 0xff) << 24 |
                    (content[offset + 1] & 0xff) << 16 |
                    (content[offset + 2] & 0xff) << 8 |
                    (content[offset + 3] & 0xff)) & 0xffffffffL;

            // The reply is two zero bytes with key 0xfffa.
            response.setContent(new byte[]{0, 0});
            response.getHeader().getInfo().setKey(0xfffa); //success
            response.writeTo(context.buffer);
            context.parameter.setMessageTime(new Date());
            context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
            context.sendDavmRequest();

            // This adjustment runs after the reply is sent. Values from 10000 to 60000 ms become
            // 60000, so 10000 becomes 60000, while 5000 and 90000 stay as they are.
            if (timeoutMillis >= 10 * 1000 && timeoutMillis <= 60 * 1000) {
                timeoutMillis = 60 * 1000;
            }
        }
    }

    @Override
    public final boolean handleInput(UserInput command) {
        // Serial traffic needs no user input, so input is never consumed here.
        return false;
    }

    @Override
    public void onSerialDataAvailable(byte[] data) {
        // Each arriving chunk is queued whole; onRequest decides which chunks to keep or clear.
        receiveQueue.offer(data);
    }
}
