/*
 * Keeps one process-wide Bluetooth link in static state, with the transport chosen by the
 * supportBle flag. connect opens or reuses a BLE or classic client through doConnect, then marks
 * the link running and starts a single thread built from a DeferredTask. runReadTask loops on the
 * caller's thread, moving received bytes into a shared queue until close clears the running flag
 * or a read fails, which closes the link. Callers drain that queue with getData or getBytes, and
 * write with sendData. close disconnects the client and reports through the listener, which must
 * be a BluetoothConnection.
 */
package com.ralmezo.platform;

import bluetooth.BluetoothDeviceManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.bluetooth.BleChannel;
import app.bluetooth.RfcommChannel;
import app.bluetooth.TransportType;

import app.bluetooth2.BluetoothConnection;
import app.bluetooth2.StateListener;

import app.comm.CommClient;

import app.datastream4.DeferredTask;

import app.util.DebugFlag;

import com.peldatix.ConnectCallback;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothComm {
    private static final String TAG = "DRARONEX debug";
    /**
     * Bytes received by the read loop, drained by getData and getBytes; batch adds and batch
     * drains both lock on it so they never interleave.
     */
    private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue<>();
    private static StateListener stateListener;
    private static Context context;
    private static boolean isSupportBle;
    private static boolean isPrint;
    private static Thread thread;
    private static int retryTimes;
    private static TransportType type;
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    private static CommClient client = null;
    /**
     * Classic reads fill this 512-byte array in place; the BLE path replaces the reference with
     * each packet, so its length varies.
     */
    private static byte[] buff = new byte[512];

    /**
     * Returns false without touching the client if the adapter is missing or off, the address is
     * invalid, or the device reports no name.
     */
    private static boolean doConnect(final String address) {
        isPrint = DebugFlag.Holder.INSTANCE.enabled;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (null == adapter) {
            return false;
        }
        if (adapter.getState() != BluetoothAdapter.STATE_ON) {
            return false;
        }
        BluetoothDevice device = null;
        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            device = adapter.getRemoteDevice(address);
        }
        if (device == null || TextUtils.isEmpty(device.getName())) {
            return false;
        }
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        final AtomicBoolean ai_open = new AtomicBoolean(false);
        type = isSupportBle ? TransportType.BLE : TransportType.NORMAL;
        if (type == TransportType.NORMAL) {
            // The classic transport needs the device manager to find the address; otherwise any
            // current client is dropped.
            if (BluetoothDeviceManager.findDeviceByPrefix(address) == null) {
                Log.e(TAG, ">>>>>>The pairing list does not exist");
                if (client != null) {
                    client.disconnect();
                }
                return false;
            }
        }
        // A connected client for the same address is kept as is; for another address the same
        // client object reconnects, keeping the transport it was created with.
        if (null != client && client.isConnected()) {
            if (address.equals(client.getAddress())) {
                ai_open.set(true);
            } else {
                client.disconnect();
                // reconnect
                client.setCallback(new ConnectCallback(ai_open));
                client.connect(address);
            }
        } else {
            client = (type == TransportType.BLE) ? new BleChannel() : new RfcommChannel();
            client.setCallback(new ConnectCallback(ai_open));
            client.connect(address);
        }
        // BLE spins until the flag handed to ConnectCallback becomes true (onConnectResult sets it
        // for success and failure); classic just reads isConnected.
        if (type == TransportType.BLE) {
            // wait for the BLE connect callback
            while (!ai_open.get()) ;
        } else {
            ai_open.set(true);
        }
        return client.isConnected();
    }

    /**
     * Returns null when close stops the loop, otherwise the first read exception after one
     * reconnect and retry fail.
     */
    private static Exception doRead() {
        Exception exception = null;
        while (isRunning.get()) {
            try {
                readDoQueue();
            } catch (Exception e) {
                exception = e;
                // Only an IOException from the retry is caught here; any other exception type
                // leaves doRead.
                if (client.reconnect()) {
                    try {
                        readDoQueue();
                        continue;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                Log.d(TAG, "蓝牙读取数据异常:" + e.getMessage());
                e.printStackTrace();
                return exception;
            }
        }
        return null;
    }

    /**
     * Reports, in order: markClosed, closeComm(0), then notifyClosed with the cause, which is null
     * for a plain close.
     */
    private static void postClosed(Exception exception) {
        if (null != stateListener) {
            try {
                ((BluetoothConnection) stateListener).markClosed();
                MyExport.closeComm(0);
                ((BluetoothConnection) stateListener).notifyClosed(exception);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks the calling thread until the read loop ends.
     */
    public static void runReadTask(final String address) {
        doReadEx(address);
    }

    public static void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    private static void postOpened() {
        if (null != stateListener) {
            try {
                Objects.requireNonNull(stateListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Formats the first size bytes as hex with a trailing space, e.g. {0x0A, (byte) 0xFF} with
     * size 2 gives "0A FF ".
     */
    private static String appendLog(byte[] bytes, final int size) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < size; ++i) {
            sb.append(String.format(Locale.ENGLISH, "%02X ", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Same hex form as appendLog, logging os bytes; null or empty input logs nothing.
     */
    private static void logs(byte[] bs, final String TAG, final int os) {
        if (null == bs) return;
        if (bs.length <= 0) return;

        StringBuilder sb = new StringBuilder(bs.length * 3);
        for (int i = 0; i < os; ++i) {
            sb.append(String.format(Locale.ENGLISH, "%02X ", bs[i] & 0xFF));
        }
        Log.d(TAG, sb.toString());
    }


    /**
     * Setting the flag first releases the BLE wait in doConnect even on failure. close acts only
     * while the link is running and the thread is alive.
     */
    public static void onConnectResult(AtomicBoolean ai_open, boolean result, Exception reason) {
        ai_open.set(true);
        if (!result) {
            close(reason);
        }
    }

    public static void clearBuffer() {
        mQueue.clear();
    }

    /**
     * A dropped link is reported as an IOException so doRead takes its reconnect path.
     */
    private static void readDoQueue() throws IOException {
        if (!client.isConnected()) {
            throw new IOException("connection break");
        }
        int len = 0;
        if (type == TransportType.NORMAL) {
            len = client.read(buff, buff.length);
        } else {
            buff = client.readPacket();
            // A null packet leaves len at 0 and buff null; logs skips null.
            if (null != buff) len = buff.length;
        }

        if (isPrint) {
            logs(buff, TAG + ":read->", len);
        }
        synchronized (mQueue) {
            for (int i = 0; i < len; ++i) {
                mQueue.add(buff[i]);
            }
        }
    }

    public static synchronized void close() {
        Log.d(TAG, "------------->close");
        close(null);
    }

    /**
     * Does nothing unless the link is running and the thread is alive, so repeated calls are
     * harmless. Clearing isRunning first stops the read loop after its current read.
     */
    public static synchronized void close(final Exception exception) {
        if (isRunning.get() && (thread != null && thread.isAlive())) {
        } else {
            return;
        }
        isRunning.set(false);
        if (client != null) {
            client.disconnect();
        }
        postClosed(exception);
    }


    public static void setContext(Context context) {
        BluetoothComm.context = context;
    }

    public static void supportBle(boolean enable) {
        isSupportBle = enable;
    }

    public static boolean connect(final String address) {
        // On failure the reader thread is not started and isRunning stays as it was.
        retryTimes = 0;
        if (!connectWrap(address)) {
            return false;
        }
        postOpened();
        return true;
    }

    private static boolean connectWrap(final String address) {
        if (!doConnect(address)) {
            return false;
        }
        isRunning.set(true);
        // At most one reader thread is started; a live one is reused.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(new DeferredTask(address, 1));
            thread.start();
        }
        return true;
    }

    private static void doReadEx(final String address) {
        Exception exception = doRead();
        Log.d(TAG, "------------->退出" + address + " 读数据....");
        // A null exception means close already stopped the loop, so it is not closed again.
        if (null != exception) {
            close(exception);
        }
    }

    /**
     * Returns false when not connected or write reports failure; any exception also closes the
     * link.
     */
    public static boolean sendData(byte[] bytes) {
        if (!isConnected()) {
            return false;
        }
        try {
            {
                if (isPrint) {
                    logs(bytes, TAG + ":send->", bytes.length);
                }
                if(client.write(bytes)) {
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            close(e);
            return false;
        }
    }

    public static boolean isConnected() {
        return client != null && client.isConnected();
    }

    /**
     * Returns (char) -1, that is 0xFFFF, when empty; otherwise maps the byte to 0..255, e.g.
     * (byte) 0xF0 = -16 becomes 240.
     */
    public static char getData() {
        if (mQueue.isEmpty()) {
            return (char) -1;
        }
        try {
            int b = (mQueue.poll());
            if (b < 0) {
                b = 256 + b;
            }
            return (char) b;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (char) -1;
    }

    /**
     * Copies into payload starting at index capacity, limited by free space. With length 10,
     * capacity 4 and 20 queued bytes, 6 go to indices 4..9. An empty queue gives -1 after a
     * positive timeout, else 0.
     */
    public static int getBytes(byte[] payload, int capacity, int timeOut) {
        if (mQueue.isEmpty() && timeOut > 0) {
            waitDataAvailable(timeOut);
        }
        if (mQueue.isEmpty()) {
            return timeOut > 0 ? -1 : 0;
        }
        final int listLen;
        synchronized (mQueue) {
            listLen = Math.min(mQueue.size(), payload.length - capacity);
            for (int i = 0; i < listLen; ++i) {
                int b = (mQueue.poll());
                if (b < 0) {
                    b = 256 + b;
                }
                payload[capacity + i] = (byte) b;
            }
        }
        return listLen;
    }

    /**
     * Busy-polls the queue until a byte arrives or readTimeOut ms pass; the caller rechecks the
     * queue afterwards.
     */
    private static void waitDataAvailable(final int readTimeOut) {
        long start = System.currentTimeMillis();
        while (mQueue.isEmpty()) {
            if ((System.currentTimeMillis() - start) < readTimeOut) {
                continue;
            }
            break;
        }
    }
}
