/*
 * Connects to a USB serial Transport and turns its block reads into a byte-at-a-time stream.
 * connect opens the channel and starts a reader thread that fills a shared queue, getData drains
 * that queue, and sendData writes straight to the transport. All state is static, so one link
 * serves the whole process. The isRunning flag links the parts: connect raises it, close lowers
 * it, and the reader then exits and marks the device manager not ready.
 */
package com.ralmezo.platform;

import android.text.TextUtils;
import android.util.Log;

import app.util.DebugFlag;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import app.vci.ErrorListener;
import app.vci.Transport;

import app.bluetooth2.UsbSerialChannel;
import app.bluetooth2.UsbDeviceManager;

public class UsbComm {
    private static final int READ_BUFFER_SIZE = 256;
    private static final String TAG = "UsbComm";
    private static boolean isPrint = false;
    private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue();
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    private static Transport client = null;

    /**
     * Only the exact string "USB" opens a link; otherwise connected stays false, though the
     * running flag is still raised. A client that still reports connected is reused; if not, a new
     * channel with its default listener replaces it.
     */
    public static boolean connect(String serial) {
        isPrint = DebugFlag.DebugFlagHolder.INSTANCE.enabled;
        boolean connected = false;
        if (!TextUtils.isEmpty(serial) && serial.equals("USB")) {
            if (client == null || !client.isConnected()) {
                UsbSerialChannel channel = new UsbSerialChannel();
                client = channel;
                channel.useDefaultListener();
            }
            connected = client.open(serial);
        }
        isRunning.set(true);
        // A reader starts only after a successful open and when no earlier reader is alive, so
        // repeated connects do not add a second reader on the same queue.
        if (connected && (thread == null || !thread.isAlive())) {
            UsbComm.thread = new Thread() {
                public final void run() {
                    UsbComm.doRead();
                }
            };
            UsbComm.thread.start();
        }
        return connected;
    }

    private static Exception doRead() {
        Exception exception = null;
        while (isRunning.get()) {
            try {
                // A dropped connection is turned into an IOException so that it ends the loop the
                // same way a failed read does.
                if (!client.isConnected()) {
                    throw new IOException("connection break");
                }
                int bytes = 0;
                if (commType == CommType.Comm_USB) {
                    // Reads up to 256 bytes into the shared readBuffer with the 50 timeout; a
                    // result of zero bytes queues nothing and loops back to the flag check.
                    bytes = client.readBlock(readBuffer, 256, DEFAULT_READ_TIMEOUT);
                }
                if (bytes > 0) {
                    if (bytes > 1) {
                        Log.d(TAG, "read usb data:" + bytes + "bytes.");
                    }
                    if (isPrint) {
                        logs(readBuffer, "UsbComm:read->", bytes);
                    }
                    for (int i = 0; i < bytes; i++) {
                        mQueue.add(Byte.valueOf(readBuffer[i]));
                    }
                }
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
                break;
            }
        }
        Log.e(TAG, "USB 退出读取数据。。。。。。。。。。。");
        // Runs whenever the loop ends, whether through close or through an error.
        UsbDeviceManager manager = UsbDeviceManager.Holder.INSTANCE;
        Log.d("UsbDeviceManager", ">>>>>>>>>>>>>setDisConnected");
        manager.ready = false;
        manager.device = null;
        return exception;
    }

    public static void reportState(int errorCode, Exception e) {
        handleStateChange(errorCode, e);
    }

    public static void clearBuffer() {
        mQueue.clear();
    }

    public static synchronized void close() {
        close(null);
    }

    public static synchronized void close(Exception e) {
        // Only acts while running, so a repeated close does nothing; lowering the flag stops the
        // reader loop, and nulling client makes sendData return false.
        if (isRunning.get()) {
            isRunning.set(false);
            if (client != null) {
                client.close();
            }
            client = null;
        }

    }

    public static int getBytes(byte[] buf, int offset, int length) {
        return 0;
    }

    public static char getData() {
        if (mQueue.isEmpty()) {
            return '\uffff';
        }
        try {
            int data = ((Byte) mQueue.poll()).byteValue();
            if (data < 0) {
                data += 256;
            }
            return (char) data;
        } catch (Exception e) {
            return '\uffff';
        }
    }

    public static boolean isConnected() {
        if (client == null) {
            return false;
        }
        return client.isConnected();
    }

    private static ErrorListener stateListener;

    public static void setStateListener(ErrorListener l) {
        stateListener = l;
    }

    /**
     * 16进制转表现
     */
    private static void logs(byte[] bytes, String pref, int length) {
        if (bytes == null || bytes.length <= 0) {
            return;
        }

        // Prints the first length bytes as uppercase hex pairs, each followed by a space, using
        // pref as the log tag; for example {0x0A, -1} gives "0A FF ".
        StringBuilder buf = new StringBuilder(bytes.length * 3);
        for (int idx = 0; idx < length; ++idx) {
            buf.append(String.format(Locale.ENGLISH,
                    "%02X ",
                    bytes[idx] & 0xFF));
        }

        android.util.Log.d(pref, buf.toString());
    }

    private static void handleStateChange(int state, Exception e) {
        // State 1 also closes the comm through MyExport before any registered listener is told.
        if (state == 1) {
            Log.d(TAG, ">>>>>>>>>>>>>>>>>执行closeComm:MyExport.COMM_TYPE_USB");
            MyExport.closeComm(3);
        }
        if (stateListener != null) {
            stateListener.onError(state, e);
        }
    }

    public static boolean sendData(byte[] data) {
        if (client == null) {
            return false;
        }
        if (isPrint) {
            logs(data, "UsbComm:send->", data.length);
        }
        boolean sent = client.write(data);
        return sent;
    }

    private static byte[] readBuffer;
    private static int DEFAULT_READ_TIMEOUT = 50;
    private static Thread thread;
    private static UsbComm.CommType commType;

    static {
        UsbComm.commType = UsbComm.CommType.Comm_USB;
        readBuffer = new byte[256];
    }

    public static enum CommType {
        Comm_Socket,
        Comm_USB;

        CommType() {
        }
    }
}
