/*
 * Opens a serial device through a native library and exposes it as Java streams, plus read and
 * send helpers. Every constructor ends in the one taking a su path. If the device file is not both
 * readable and writable, that constructor runs su to chmod it to 666 and checks again before
 * calling the native open. The one returned FileDescriptor backs both the input and the output
 * stream. The helpers catch exceptions and report failure as -1, an empty array or false.
 */
package com.draronex.diagnostic.rpc.serialport;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    private static final String TAG = "SerialPort";

    private FileDescriptor mFd;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        // Uses the /system/bin su location.
        this(device, baudrate, flags, "/system/bin/su");
    }

    public SerialPort(File device, int baudrate, int flags, boolean isXbin) throws SecurityException, IOException {
        // isXbin only picks which of the two su locations to run.
        this(device, baudrate, flags, isXbin ? "/system/xbin/su" : "/system/bin/su");
    }

    public SerialPort(File device, int baudrate, int flags, String suPath)
            throws SecurityException, IOException {

        /* Check access permission */
        if (!device.canRead() || !device.canWrite()) {
            // Declared outside the try so the finally block can release whatever process was
            // started, even when exec or write fails.
            Process su = null;
            try {
                /* Missing read/write permission, trying to chmod the file */
                su = Runtime.getRuntime().exec(suPath);
                // The path is single-quoted so the shell treats it as one literal argument
                String cmd = "chmod 666 '" + device.getAbsolutePath().replace("'", "'\\''") + "'\n"
                        + "exit\n";
                // The chmod and exit commands are written to the shell's stdin.
                su.getOutputStream().write(cmd.getBytes());
                // Closing stdin gives the shell end of input, so waitFor cannot hang waiting for
                // more commands.
                su.getOutputStream().close();
                // Both a zero exit status and permissions that actually changed are required;
                // either failing becomes a SecurityException.
                if ((su.waitFor() != 0) || !device.canRead()
                        || !device.canWrite()) {
                    throw new SecurityException();
                }
            } catch (Exception e) {
                // Any failure, including the SecurityException thrown just above and an
                // IOException from exec, is rethrown as a bare SecurityException with no cause
                // attached.
                e.printStackTrace();
                throw new SecurityException();
            } finally {
                if (su != null) {
                    // All three pipes are closed and the process destroyed on every path, success
                    // or failure.
                    closeQuietly(su.getOutputStream());
                    closeQuietly(su.getInputStream());
                    closeQuietly(su.getErrorStream());
                    su.destroy();
                }
            }
        }

        // A null descriptor means the native open failed, and the constructor turns that into an
        // IOException.
        mFd = open(device.getAbsolutePath(), baudrate, flags);
        if (mFd == null) {
            Log.e(TAG, "native open returns null");
            throw new IOException();
        }
        // Both streams wrap the same descriptor, so reads and writes go to one open device.
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    // JNI
    private native static FileDescriptor open(String path, int baudrate, int flags);

    public native void close();

    static {
        // Runs when the class is initialized, so the library is loaded before any constructor
        // reaches the native open.
        System.loadLibrary("serial_port");
    }

    public int read(byte[] b) {
        // -1 is returned both at end of stream and on an exception, so callers cannot tell the two
        // apart.
        int count = -1;
        try {
            count = mFileInputStream.read(b);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    public int read(byte[] b, int off, int len) {
        int count = -1;
        try {
            count = mFileInputStream.read(b, off, len);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    public byte[] read() {
        byte[] bs = new byte[0];
        try {
            // available() sizes the buffer to what can be read without blocking, so this returns
            // an empty array instead of waiting when no data is pending.
            int size = mFileInputStream.available();
            if (size > 0) {
                bs = new byte[size];
                mFileInputStream.read(bs);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bs = new byte[0];
        }
        return bs;
    }

    public boolean send(byte[] b) {
        try {
            mFileOutputStream.write(b);
        } catch (Exception e) {
            // Any write exception is reported only as false.
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
