package vdi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the VDI's own local service on the device (another program, not in this source), which
 * the app reaches at 127.0.0.1:55666 (pelvadex.PelvadexClient). It speaks the app's frames
 * (5A 5A 00 len cmd payload cs): it keeps the serial that cmd 0 sets and answers it, and cmd 5, with cmd 5
 * and the serial it holds ("0000000000" before any is set). Started by the test harness.
 */
public final class VdiServiceStandIn implements Runnable {
    public static final int PORT = 55666;
    private static ServerSocket server;
    private static volatile String serial = "0000000000";

    private final Socket socket;

    private VdiServiceStandIn(Socket socket) {
        this.socket = socket;
    }

    /** Listens on this machine's loopback, once per process. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = new ServerSocket(PORT, 5, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            Log.e("VdiServiceStandIn", "port " + PORT + " not free: " + e);
            return;
        }
        Thread accepting = new Thread(() -> {
            while (true) {
                try {
                    new Thread(new VdiServiceStandIn(server.accept()), "vdi-service").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "vdi-service-accept");
        accepting.setDaemon(true);
        accepting.start();
    }

    @Override
    public void run() {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] header = new byte[4];
                in.readFully(header);
                byte[] body = new byte[(header[3] & 0xFF) + 1];
                in.readFully(body);
                if (body[0] == 0x00) {
                    serial = new String(body, 1, body.length - 2);
                }
                if (body[0] == 0x00 || body[0] == 0x05) {
                    out.write(frame(0x05, serial.getBytes()));
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    /** 5A 5A 00 len cmd payload cs: len counts cmd and payload, cs is 0xFF less the signed sum of len, cmd, payload. */
    static byte[] frame(int cmd, byte[] payload) {
        byte[] frame = new byte[payload.length + 6];
        frame[0] = 0x5A;
        frame[1] = 0x5A;
        frame[3] = (byte) (payload.length + 1);
        frame[4] = (byte) cmd;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        int sum = 0;
        for (int i = 3; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) (0xFF - sum);
        return frame;
    }
}
