/*
 * Buffers bytes from a USB serial port so another thread can consume them. Starting allocates a
 * pooled Netty buffer and launches a thread that repeatedly reads up to 2048 bytes with a 3000 ms
 * timeout and appends them, while readBytes drains whatever is buffered. The reader, readBytes and
 * the stop path that releases the buffer all synchronize on the DisabledCopyInstaller class
 * object, and all three check isStarted before touching the buffer.
 */
package app.bluetooth2;

import android.util.Log;

import com.draronex.diagnostic.common.ToggleRunner;
import usb.serial.UsbSerialPort;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

/**
 * 一个驱动启动器。负责启动读取线程，异步读取数据。
 * 所有读取到的数据保存到缓冲区中，等待数据接收器使用。
 */
public final class Kc501Device extends ToggleRunner {
    public UsbSerialPort mSerialPort;
    /* 为分开读取设备数据，仅当数据接收线程中写数据，仅外部接收线程读数据。 */

    public ReadRunnable mUsbReader;
    public ByteBuf mUsbBytes;
    public Thread mUsbThread;

    public Kc501Device(UsbSerialPort serialPort) {
        super(0);
        mSerialPort = serialPort;
        mUsbReader = new ReadRunnable();
        mUsbBytes = null;
        mUsbThread = null;
    }

    @Override
    public final void onStartChecked() {
        Log.e("KC501Device","-----------------KC501Device onStart()");
        // Initial capacity is 51200 bytes; Netty grows the buffer as writeBytes appends past it.
        mUsbBytes = PooledByteBufAllocator.DEFAULT.buffer(50*1024);
        mUsbThread = new Thread(mUsbReader);
        mUsbThread.start();
    }


    @Override
    public final void onStopChecked() {
        try {
            // A read call can block for up to 3000 ms, longer than this join. The reader
            // therefore re-checks isStarted under the shared lock before it writes.
            mUsbThread.join(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (DisabledCopyInstaller.class) {
            // Releasing by the full reference count frees the pooled buffer however often it was
            // retained, and doing it under the lock keeps it from overlapping a reader write.
            mUsbBytes.release(mUsbBytes.refCnt());
            mUsbBytes = null;
        }
        // we do not stop usb serial port here.
    }

    /**
     * Copies at most count bytes into date from offset and returns how many were copied, with no
     * waiting for more data; 0 means not started or empty. Example: 10 bytes buffered and count 64
     * copies 10 and returns 10.
     */
    public final int readBytes(byte date[], int offset, int count) {
        synchronized (DisabledCopyInstaller.class) {
            if (!isStarted()) {
                return 0;
            }
            int pos = 0;
            if(mUsbBytes.isReadable()){
                int length = Math.min(mUsbBytes.readableBytes(), count);
                mUsbBytes.readBytes(date, offset, length);
                pos+=length;
            }
            return pos;
        }
    }


    public final class ReadRunnable implements Runnable {
        public Kc501Device owner = Kc501Device.this;
        public byte[] cache;

        @Override
        public final void run() {
            Log.d("ReadRunnable", ">>>>>>>>>>>>开始读取数据......");

            byte[] cache = new byte[2048];
            while (owner.isStarted()) {
                if (mSerialPort == null) {
                    continue;
                }

                try {
                    int read = mSerialPort.read(cache, cache.length, 3000);
                    if (read > 0) {
                        synchronized (DisabledCopyInstaller.class) {
                            // Re-checked under the lock because stop may have released the buffer
                            // during read.
                            if (owner.isStarted() && cache != null && read > 0) {
                                owner.mUsbBytes.writeBytes(cache, 0, read);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.d("ReadRunnable", ">>>>>>>>>>>>退出数据读取......");
            cache = null;
        }
    }
}
