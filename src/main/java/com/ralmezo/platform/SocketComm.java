/*
 * Manages one process-wide socket transport: connect opens it and starts a background thread that
 * copies received bytes into a queue, getData takes them out one at a time, and sendData writes
 * straight to the transport. client, thread and isRunning are shared static state; connect and
 * close are synchronized on the class, while the reader loop stops when isRunning is cleared or
 * the client is replaced. Errors reported through onConnectError close the transport first and
 * then go to the listener set by setStateListener.
 */
package com.ralmezo.platform;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import app.vci.ErrorListener;

import app.vci.Transport;

import app.bluetooth2.SocketTransport;

public class SocketComm {

    private static final String TAG = "SocketComm";
    /**
     * Upper bound on the bytes taken in a single read call inside doRead.
     */
    private static final int READ_BUFFER_SIZE = 32;

    private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue<Byte>();
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    private static Transport client = null;
    private static ErrorListener stateListener;
    private static Thread thread;
    /**
     * doRead only reads while this is Comm_Socket, and no code here changes it.
     */
    private static CommType commType = CommType.Comm_Socket;
    private static byte[] readBuffer = new byte[READ_BUFFER_SIZE];

    public static void onConnectError(int errCode, Exception e) {
        handleConnectError(errCode, e);
    }

    public static void clearBuffer() {
        mQueue.clear();
    }

    public synchronized static void close() {
        close(null);
    }

    /**
     * Does nothing when isRunning is already false. Clearing the flag makes the reader loop exit
     * on its next check; queued bytes are kept.
     */
    public synchronized static void close(Exception cause) {
        if (!isRunning.get()) return;
        isRunning.set(false);
        if (client != null) {
            client.close();
        }
        client = null;
    }

    /**
     * An existing client is reused only while still connected. isRunning becomes true even after
     * an empty address or a failed open. A reader thread starts only after a successful open, and
     * only when none is alive or a new client was made.
     */
    public synchronized static boolean connect(String address) {
        boolean connected = false;
        boolean freshClient = false;
        if (!TextUtils.isEmpty(address)) {
            if (client == null || !client.isConnected()) {
                SocketTransport transport = new SocketTransport();
                client = transport;
                freshClient = true;
                transport.setLogger();
            }
            connected = client.open(address);
        }
        isRunning.set(true);
        if (connected && (thread == null || !thread.isAlive() || freshClient)) {
            thread = new Thread() {
                @Override
                public final void run() {
                    doRead();
                }
            };
            thread.start();
        }
        return connected;
    }

    /**
     * Exits when isRunning is cleared, when close or connect has replaced the client it started
     * with, or on the first exception, including a dropped connection. Bytes already queued stay
     * until clearBuffer.
     */
    private static Exception doRead() {
        Log.e(TAG, "开始socket读取数据。。。。。。。。。。。");
        Exception error = null;
        Transport reader = client;
        // Comparing the captured reader with client stops this thread once connect or close has
        // swapped or cleared the shared client.
        while (isRunning.get() && reader == client) {
            try {
                if (!reader.isConnected()) {
                    throw new IOException("connection break");
                }
                int cnt = 0;
                if (commType == CommType.Comm_Socket) {
                    cnt = reader.read(readBuffer);
                }
                if (cnt > 0) {
                    for (int index = 0; index < cnt; index++) {
                        mQueue.add(readBuffer[index]);
                    }
                }
            } catch (Exception e) {
                error = e;
                e.printStackTrace();
                break;
            }
        }
        Log.e(TAG,"socket 退出读取数据。。。。。。。。。。。");
        return error;
    }

    public static int getBytes(byte[] buffer, int offset, int size) {
        return 0;
    }

    public static char getData() {
        // 0xFFFF marks an empty queue, since real bytes map to 0..255: stored bytes are signed, so
        // for example (byte)0xF0 = -16 becomes 240. If poll returns null after the isEmpty check,
        // the caught exception also yields 0xFFFF.
        if (mQueue.isEmpty()) return 0xFFFF;
        int res;
        try {
            res = mQueue.poll().intValue();
            if (res < 0) {
                res += 256;
            }
        } catch (Exception e) {
            return 0xFFFF;
        }
        return (char) res;
    }

    public static boolean isConnected() {
        if (client == null) {
            return false;
        } else {
            return client.isConnected();
        }
    }

    /**
     * close runs before the listener is notified, so the listener sees a stopped connection.
     */
    private static void handleConnectError(int error, Exception cause) {
        close();
        if (stateListener != null) {
            stateListener.onError(error, cause);
        }
    }

    /**
     * Writes the first len bytes as space-separated two-digit hex, e.g. {0x0A, 0xFF} becomes "0A
     * FF ".
     */
    private static void logs(byte[] data, String target, int len) {

        if (data != null && data.length > 0) {
            final StringBuilder result = new StringBuilder(data.length * 3);
            for (int i = 0; i < len; i++) {
                String fix = String.format(Locale.ENGLISH,"%02X ", data[i] & 0xFF);
                result.append(fix);
            }
            Log.d(target, result.toString());
        }
    }
    /**
     * Writes through the current client without checking isRunning; returns false only when there
     * is no client, otherwise whatever the transport's write returns.
     */
    public static boolean sendData(byte[] data) {
        if (client == null) {
            return false;
        }
        boolean bresult = client.write(data);
        return bresult;
    }

    public static void setStateListener(ErrorListener listener) {
        stateListener = listener;
    }

    public enum CommType {
        Comm_Socket, Comm_USB
    }
}
