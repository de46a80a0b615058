/*
 * Keeps one TCP connection for the process in static fields. connect closes any earlier link,
 * opens a socket to a "host:port" string and starts a reader thread that copies received bytes
 * into a queue. getData hands those bytes out one at a time, and sendData writes directly to the
 * socket's output stream. close tears down in order: the flag, the streams, the socket, and then
 * it waits for the reader.
 */
package com.ralmezo.platform;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class WifiComm {

    private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue();
    private static AtomicBoolean mIsRunning = new AtomicBoolean(false);
    private static InputStream mInputStream = null;
    private static OutputStream mOutputStream = null;
    private static Socket mSocket = null;
    private static Thread mThread;

    private static synchronized void clearBuffer() {
        mQueue.clear();
    }

    /**
     * The streams and socket are closed before the join so that a read blocked in doRead fails and
     * the reader can end within the 3000 ms wait.
     */
    private static synchronized void close() {
        mIsRunning.set(false);
        closeInputStream();
        closeOutputStream();
        closeSocket();
        closeThread();
    }

    private static void closeInputStream() {
        if (mInputStream == null) {
            return;
        }
        try {
            mInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mInputStream = null;
    }

    private static void closeOutputStream() {
        if (mOutputStream == null) {
            return;
        }
        try {
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mOutputStream = null;
    }

    private static void closeSocket() {
        if (mSocket == null) {
            return;
        }
        // Each shutdown and the final close sit in their own try block, so one failure does not
        // skip the remaining steps.
        try {
            mSocket.shutdownInput();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mSocket.shutdownOutput();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mSocket = null;
    }

    private static void closeThread() {
        mIsRunning.set(false);
        if (mThread == null) {
            return;
        }
        if (mThread.isAlive()) {
            try {
                // Waits at most 3000 ms; mThread is cleared afterwards even if the reader is still
                // alive.
                mThread.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mThread = null;
    }

    private static synchronized boolean connect(String remoteIpPort) {
        close();


        if (TextUtils.isEmpty(remoteIpPort)) {
            return false;
        }
        String[] ipPort = remoteIpPort.split(":");
        if (ipPort == null || ipPort.length < 2) {
            return false;
        }
        String remoteIp = ipPort[0];
        String con = ipPort[1];
        int conInt = 0;
        try {
            conInt = Integer.parseInt(con);
        } catch (NumberFormatException e) {
            return false;
        }
        try {
            mSocket = new Socket();
            SocketAddress remoteAddress = new InetSocketAddress(remoteIp, conInt);
            // Waits up to 5000 ms for the connection.
            mSocket.connect(remoteAddress, 5000);
            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // close cleared mThread above, so each successful connect starts a fresh reader thread.
        if (mThread == null) {
            mThread = new Thread() {
                public void run() {
                    WifiComm.doRead();
                }
            };
            mIsRunning.set(true);
            mThread.start();
        }

        return true;
    }

    private static void doRead() {
        // The running flag is raised in connect before the reader thread starts.

        byte[] buffer = new byte[1024];

        while (mIsRunning.get()) {
            try {
                // Blocks until data arrives; a negative count means the peer closed the stream,
                // which ends the loop the same way an exception does.
                int len = mInputStream.read(buffer);
                if (len < 0) {
                    break;
                }
                for (int i = 0; i < len; i++) {
                    mQueue.add(buffer[i]);
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        mIsRunning.set(false);
    }

    private static synchronized int getBytes(byte[] buf, int offset, int length) {
        return 0;
    }

    /**
     * Maps the queued byte to 0..255, so byte -5 becomes 251; 0xFFFF is returned only for an empty
     * queue or a failure.
     */
    private static synchronized char getData() {
        if (mQueue.isEmpty()) {
            return (char) 0xFFFF;
        }

        int c = 0;
        try {
            c = mQueue.poll();
            if (c < 0) {
                c = 256 + c;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return (char) 0xFFFF;
        }

        return (char) c;
    }

    private static synchronized boolean isConnected() {
        return mSocket != null && mSocket.isConnected();
    }

    /**
     * Returns true only after both write and flush succeed; null or empty data, no open stream, or
     * an IOException all give false.
     */
    private static synchronized boolean sendData(byte[] data) {
        boolean isSend = false;
        if (data == null || data.length == 0) {
            return isSend;
        }

        if (mOutputStream != null) {
            try {
                mOutputStream.write(data);
                mOutputStream.flush();
                isSend = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return isSend;
    }
}
