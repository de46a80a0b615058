/*
 * Implements the Transport contract over the TCP connection held by the shared SocketManager. open
 * parses a host:port string, reuses a matching live socket or replaces it, and reports the outcome
 * through the manager's listener; read and write then use the stored streams. The listener must be
 * set, for instance by setLogger, before open runs or an I/O error occurs, because those paths
 * call it without a null check.
 */
package app.bluetooth2;

import android.text.TextUtils;
import android.util.Log;

import app.vci.Transport;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Socket通道
 */
final public class SocketTransport extends Transport {
    /**
     * 关闭
     */
    @Override
    public final void close() {
        SocketManager.SingletonHolder.INSTANCE.closeAll();
    }

    @Override
    public final int readBlock(byte[] buffer, int stayTime, int position) {
        // Block reads are not served over the socket: every call returns 0.
        return 0;
    }

    /**
     * 打开
     *
     * @param address 地址，格式为 IP:PORT
     * @return boolean
     */
    @Override
    public final boolean open(String address) {
        SocketManager manager = SocketManager.SingletonHolder.INSTANCE;
        if (TextUtils.isEmpty(address)) return false;

        // 使用":"号分割IP地址和端口号
        String[] parts = address.split(":");
        // Only the first two parts are used; text after a second colon is ignored.
        if (parts == null || parts.length < 2) return false;

        // A connected socket to the same host text and port is kept, so repeated opens with one
        // address do not reconnect; any other address closes it first. parts[0] is compared with
        // the numeric host address, so an address given as a name never matches and reconnects
        // each time.
        if (manager.socket != null && manager.socket.isConnected() && manager.socket.getInetAddress() != null) {
            if (manager.socket.getInetAddress().getHostAddress().equals(parts[0])
                    && String.valueOf(manager.socket.getPort()).equals(parts[1])) {
                Log.d("SocketManager", "socket已经连接...");
                return true;
            } else {
                manager.closeAll();
            }
        }

        int port;
        try {
            // A non-numeric port fails before any socket is created.
            port = Integer.parseInt(parts[1]);
        } catch (NumberFormatException nfe) {
            return false;
        }

        try {
            manager.socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(parts[0], port);
            // Keep-alive is set before connecting, and connect waits at most 5000 ms.
            manager.socket.setKeepAlive(true);
            manager.socket.connect(socketAddress, 5000);
            manager.input = manager.socket.getInputStream();
            manager.output = manager.socket.getOutputStream();
            // Code 0 with no error reports success; code 1 with the exception reports failure.
            manager.listener.onError(0, null);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            manager.listener.onError(1, ioException);
            // On failure manager.socket stays as the new unconnected socket, which isConnected
            // reports as false.
            return false;
        }
        return true;
    }

    //是否打开了Socket
    @Override
    public final boolean isConnected() {
        Socket socket = SocketManager.SingletonHolder.INSTANCE.socket;
        // This stays true from a successful connect until closeAll nulls the socket. A peer
        // closing the connection does not change Socket.isConnected.
        if (socket != null && socket.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 读
     *
     * @param packet 包
     * @return int
     */
    @Override
    public final int read(byte[] packet) {
        SocketManager manager = SocketManager.SingletonHolder.INSTANCE;
        Socket socket = manager.socket;
        if (socket != null && socket.isConnected()) {
            try {
                // Reads at most packet.length bytes. Returns -1 at end of stream and on error.
                return manager.input.read(packet, 0, packet.length);
            } catch (IOException e) {
                e.printStackTrace();
                // The error goes to the listener, and -1 is returned, the same as end of stream.
                manager.listener.onError(1, e);
            }
        }
        return -1;
    }

    /**
     * 发送
     *
     * @param packet 包
     * @return boolean
     */
    @Override
    public final boolean write(byte[] packet) {
        SocketManager manager = SocketManager.SingletonHolder.INSTANCE;
        Socket socket = manager.socket;
        boolean sent = false;
        // A null or empty packet, or a missing connection, returns false without touching the
        // stream.
        if (socket != null && socket.isConnected() && packet != null && packet.length != 0) {
            OutputStream output = manager.output;
            if (output != null) {
                try {
                    output.write(packet);
                    // The stream is flushed after every packet so the bytes are not held in a
                    // buffer.
                    manager.output.flush();
                    sent = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    manager.listener.onError(1, e);
                }
            }
        }
        return sent;
    }

    public final void setLogger() {
        SocketManager manager = SocketManager.SingletonHolder.INSTANCE;
        // Installs a listener that ignores every code, which gives open, read and write the
        // non-null listener they call.
        manager.listener = (code, error) -> {
        };
    }
}
