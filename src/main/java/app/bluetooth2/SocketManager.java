/*
 * Keeps one shared TCP socket, its two streams and an error listener in public fields that
 * SocketTransport reads and replaces directly. SingletonHolder creates the single instance on
 * first use, and closeAll tears the connection down.
 */
package app.bluetooth2;

import android.util.Log;

import app.vci.ErrorListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Socket客户端
 */
public final class SocketManager {
    /**
     * socket
     */
    public Socket socket;
    /**
     * 输入流
     */
    public InputStream input;
    /**
     * 输出流
     */
    public OutputStream output;
    /**
     * 错误监听器
     */
    public ErrorListener listener;

    public SocketManager() {
        super();
        Log.d("SocketManager", ">>>>>>>>>>Create SocketManager");
    }

    /**
     * 关闭Socket
     */
    public final void closeAll() {
        // Each resource closes in its own try, so a failure on one still lets the others close.
        // socket is nulled only when its close succeeds, while input and output keep their
        // references.
        try {
            if (socket != null) {
                socket.close();
            }
            socket = null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 单例
     */
    public static final class SingletonHolder {
        public static final SocketManager INSTANCE = new SocketManager();
    }
}
