/*
 * Reads a serial device on a background thread and rebuilds its byte stream into checksummed
 * frames. open replaces any earlier port, opens the device at 115200 baud, starts a thread running
 * run, and takes a process-wide wake lock once. run passes every byte it reads to receiveByte.
 * receiveByte builds frames in a shared synchronized buffer and hands each valid one to the
 * listener's receive queue. Holder gives one shared instance, created when Holder is first used.
 */
package app.serial;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import appcontext.AppContextHolder;

import com.draronex.appcore.diagnosis.SerialPortTask;
import com.draronex.diagnostic.rpc.serialport.SerialPort;

import app.util.DebugFlag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.briberia.WakeLockHolder;

public final class SerialPortUtils implements Runnable {
    /**
     * Holds the partial frame being assembled; open clears it before a new reader starts.
     */
    public List<Byte> buffer = Collections.synchronizedList(new ArrayList());
    public boolean debug;
    public SerialPort port;

    /**
     * run compares the current thread against this field, so an older reader thread leaves its
     * loop once open puts a new thread here.
     */
    private volatile Thread reader;

    public boolean running;

    public SerialDataListener listener;

    public SerialPortUtils() {
        Log.d("SerialPort", ">>>>>>>>>>Create SerialPortUtils");
    }

    public final void open(String path, SerialDataListener callback) throws IOException {
        this.listener = callback;
        // The earlier port is closed first; its reader stops because reader is replaced below,
        // even though running is set back to true.
        if (this.port != null) {
            this.running = false;
            this.port.close();
            this.port = null;
        }

        this.debug = DebugFlag.Holder.INSTANCE.enabled;
        // The device is opened at 115200 baud with flags 0.
        this.port = new SerialPort(new File(path), 115200, 0);
        this.running = true;
        this.buffer.clear();
        Log.e("SerialPort", ">>>>>>>>>>开始接收数据...");
        this.reader = new Thread(this);
        this.reader.start();
        WakeLockHolder wakeLockHolder = WakeLockHolder.Holder.INSTANCE;
        Context context = AppContextHolder.getContext();
        synchronized (wakeLockHolder) {
            // The held flag keeps repeated opens from taking a second wake lock; the lock is not
            // reference counted, so one release frees it.
            if (!wakeLockHolder.held.get()) {
                // ACQUIRE_CAUSES_WAKEUP | PARTIAL_WAKE_LOCK
                wakeLockHolder.wakeLock = ((PowerManager) context.getSystemService("power"))
                        .newWakeLock(268435457, WakeLockHolder.class.getCanonicalName());
                wakeLockHolder.wakeLock.setReferenceCounted(false);
                wakeLockHolder.wakeLock.acquire();
                wakeLockHolder.held.set(true);
            }
        }
    }

    /**
     * Loops until running is false, the port is gone or a later open has started a new reader; a
     * failed read is logged and reading carries on.
     */
    public final void run() {
        while(this.running && Thread.currentThread() == this.reader) {
            SerialPort port = this.port;
            if (port == null) {
                break;
            }

            try {
                byte[] data = port.read();
                // A blocking read can return after a newer open has started; this stale thread
                // then drops its data instead of mixing it into the new buffer.
                if (Thread.currentThread() != this.reader) {
                    break;
                }
                this.logRead(data, data.length);
                if (data.length > 0) {
                    for(int i = 0; i < data.length; ++i) {
                        this.receiveByte(data[i]);
                    }
                }
            } catch (Exception ex) {
                Log.e("SerialPort", ">>>>>>>>>>接收异常：");
                ex.printStackTrace();
            }
        }
        Log.e("SerialPort", ">>>>>>>>>>退出数据接收...");
    }


    // Frame: 0x80 'P' 'T', 2-byte big-endian payload length, payload, 1-byte additive checksum
    public void receiveByte(byte data) {
        this.buffer.add(data);
        // -128, 80 and 84 are the header bytes 0x80 'P' 'T'; a wrong prefix loses its oldest byte,
        // so the buffer slides one byte at a time until it starts with the header.
        if (this.buffer.size() == 3 && (this.buffer.get(0) != -128 || this.buffer.get(1) != 80 || this.buffer.get(2) != 84)) {
            this.buffer.remove(0);
        }

        if (this.buffer.size() > 5) {
            // The 6 counts three header bytes, two length bytes and the checksum; length bytes 00
            // 04 give a 10-byte frame.
            int len = 6 + ((this.buffer.get(3) & 255) << 8 | this.buffer.get(4) & 255);
            // A total frame length over 255 is refused by dropping the three header bytes.
            if (len > 255) {
                this.buffer.remove(0);
                this.buffer.remove(0);
                this.buffer.remove(0);
                return;
            }

            // A frame is complete only when the buffer size equals the computed length, which is
            // tested again after every added byte.
            if (len == this.buffer.size()) {
                byte[] cmdByte = new byte[this.buffer.size()];

                for(int i = 0; i < cmdByte.length; ++i) {
                    cmdByte[i] = this.buffer.get(i);
                }

                int checkSUm = 0;

                // The sum covers every byte before the checksum, header included. An empty payload
                // gives -128+80+84 = 36, so the frame is 80 50 54 00 00 24.
                for(int i = 0; i < cmdByte.length - 1; ++i) {
                    checkSUm += cmdByte[i];
                }

                if ((checkSUm & 255) == (cmdByte[cmdByte.length - 1] & 255)) {
                    this.buffer.clear();
                    SerialDataListener listener = this.listener;
                    // The whole frame, header and checksum included, goes onto the receive queue,
                    // so the listener must be a SerialPortTask or the cast throws.
                    if(listener != null) {
                        ((SerialPortTask) listener).receiveQueue.add(cmdByte);
                    }
                } else {
                    Log.e("error", ">>>>>>>>>>未知的命令");
                    StringBuilder hex = new StringBuilder(this.buffer.size() * 3);

                    for(int i = 0; i < this.buffer.size(); ++i) {
                        hex.append(String.format(Locale.ENGLISH, "%02X ", this.buffer.get(i) & 255));
                    }

                    Log.e("error", hex.toString() + ',' + System.currentTimeMillis());
                    Log.e("error", ">>>>>>>>>>未知的命令");
                    // On a checksum mismatch the whole frame is logged in hex and discarded.
                    this.buffer.clear();
                    return;
                }
            }

        }
    }

    /**
     * Hex dump with a timestamp, written only while the debug flag read at open is set.
     */
    public void logRead(byte[] data, int length) {
        if (this.debug) {
            if (data.length > 0) {
                StringBuilder hex = new StringBuilder(data.length * 3);

                for(int i = 0; i < length; ++i) {
                    hex.append(String.format(Locale.ENGLISH, "%02X ", data[i] & 255));
                }

                Log.d("SerialPort:read->", hex.toString() + ',' + System.currentTimeMillis());
            }

        }
    }

    public static final class Holder {
        public static final SerialPortUtils INSTANCE = new SerialPortUtils();
    }
}
