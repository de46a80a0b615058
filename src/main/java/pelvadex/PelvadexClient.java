package pelvadex;

import android.content.Intent;
import android.util.Log;

import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.diagnostic.common.ThreadWaiter;

import appcontext.AppContextHolder;

import vdi.BoschVdiConnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class PelvadexClient {

    public interface Listener {
    }

    public InetSocketAddress address;
    public Socket socket;
    public Listener listener;

    public String serialNo;

    public static PelvadexClient instance;

    public PelvadexClient() {
        int port = 55666;
        // Starts unconnected; PelvadexReceiveTask makes the connection and swaps in a new Socket
        // when this one is closed.
        socket = new Socket();
        address = new InetSocketAddress("127.0.0.1", port);
        char[] chars = "0123456789ABCDEF".toCharArray();
    }

    /**
     * Socket.isConnected stays true after close, so liveness checks use this method, which also
     * requires that the socket is not closed.
     */
    public final boolean isOpen() {
        if (socket == null) return false;
        return socket.isConnected() && !socket.isClosed();
    }

    public final boolean isConnected() {
        if (socket == null) return false;
        return socket.isConnected();
    }

    /**
     * Closes the socket but keeps the object, so isOpen turns false and the receive loop stops.
     */
    public final void close() {
        Log.d("PelvadexService", "==PelvadexService closed!");
        try {
            if (null != socket) {
                socket.close();
            }
        } catch (IOException e) {
            Log.d("PelvadexService", e.toString());
        }
    }

    /**
     * Asks for the serial with command 5. Length byte 1 covers only the command, and the checksum
     * is 0xFF minus (1 + 5), which gives 0xF9. Does nothing when the socket is not open.
     */
    public final void requestSerialNo() throws IOException {
        if(isOpen()){
            Log.d("PelvadexService", "开始请求序列号...");
            OutputStream os = socket.getOutputStream();
            byte[] sendBuf = new byte[6];
            sendBuf[0] = 0x5A;
            sendBuf[1] = 0x5A;
            sendBuf[2] = 0x00;
            sendBuf[3] = 0x01;
            sendBuf[4] = 0x05;
            sendBuf[5] = (byte)0xF9;
            os.write(sendBuf);
            os.flush();
        }
    }

    /*
     * Frame: 5A 5A 00 <len> <cmd> <serial number> <checksum>
     * */
    public final boolean sendSerialNo(String sn) throws IOException {
        if (!isOpen()) {
            Log.e("PelvadexService", "连接断开,无法发送序列号");
            return false;
        }
        // A null or empty serial sends nothing and returns false. The length byte counts the data
        // bytes plus command 0.
        if (sn != null && !sn.isEmpty()) {
            byte[] data = sn.getBytes();
            byte[] lBody = new byte[5];
            lBody[0] = 0x5A;
            lBody[1] = 0x5A;
            lBody[2] = 0x00;
            lBody[3] = (byte) (data.length + 1);
            lBody[4] = 0x00;
            int length = data.length + 5;
            byte[] gBody = new byte[length + 1];
            System.arraycopy(lBody, 0, gBody, 0, 5);
            System.arraycopy(data, 0, gBody, 5, data.length);
            // The checksum is 0xFF minus the sum of the length, command and data bytes, kept to 8
            // bits. For "AB": 3 + 0 + 0x41 + 0x42 = 0x86, so the frame is 5A 5A 00 03 00 41 42 79.
            int checkPoint = 0;
            for (int i = 3; i < 5; i++) {
                checkPoint += lBody[i];
            }

            int len = data.length;
            for (int i = 0; i < len; i++) {
                checkPoint += data[i];
            }
            gBody[gBody.length - 1] = (byte) (0xFF - checkPoint);
            Log.d("PelvadexService", "==PelvadexService send:");
            OutputStream os = socket.getOutputStream();
            os.write(gBody);
            os.flush();
            return true;
        }
        return false;
    }

    /**
     * Dispatches on the command byte at index 4 and always ends by sending the intent broadcast:
     * commands 0 to 4 set CMD (and 1 to 4 also set STATUS), unknown commands set UNKNOW, and
     * command 5 sends it with no extras.
     */
    public final void handlePacket(byte[] data) {
        Log.d("PelvadexService", "==PelvadexService handle data......");
        Log.d("PelvadexService", "==action:"+data[4]);
        Intent intent = new Intent("com.bosch.vdi.PELVADEX");
        // Closed: the controller's app manager, if there is one, is marked disconnected.
        if (data[4] == 1) {
            intent.putExtra("CMD", "PELVADEX");
            intent.putExtra("STATUS", "CLOSED");
            if (listener != null) {
                PelvadexListener appManager = ((PelvadexController) listener).appManager;
                if (appManager != null) {
                    ((DiagnosticAppManager) appManager).setConnectionState(false);
                }
            }
        } else if (data[4] == 2) {
            intent.putExtra("CMD", "PELVADEX");
            intent.putExtra("STATUS", "OPEN");
        } else if (data[4] == 3) {
            intent.putExtra("CMD", "PELVADEX");
            intent.putExtra("STATUS", "CONNECTED");
            try {
                requestSerialNo();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (data[4] == 4) {
            intent.putExtra("CMD", "PELVADEX");
            intent.putExtra("STATUS", "UNCONNECTED");
            if (listener != null) {
				PelvadexListener appManager = ((PelvadexController) listener).appManager;
				if (appManager != null) {
					((DiagnosticAppManager) appManager).setConnectionState(false);
				}
			}
        } else if (data[4] == 0) {
            intent.putExtra("CMD", "PELVADEX_SET_SN");
            try {
                requestSerialNo();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (data[4] == 5) {
            // Command 5 carries a 10-byte serial at indexes 5 to 14, so the packet needs at least
            // 15 bytes or arraycopy throws. serialNo must not be null here, because it is
            // dereferenced.
            byte[] proto_sn = new byte[10];
            System.arraycopy(data, 5, proto_sn, 0, 10);
            String sn = new String(proto_sn);
            Log.d("PelvadexService", "=============>sn:"+sn);
            // Three outcomes. If the device reports "0000000000" and serialNo differs from it,
            // ours is sent to bind. If they are equal, the thread waiting in
            // PelvadexController.connect is woken and the bind listener is told. Otherwise ours is
            // sent again.
            if ("0000000000".equals(sn) && !serialNo.equals("0000000000")) {
            	Log.d("PelvadexService", "开始绑定序列号:"+serialNo);
                try {
                    sendSerialNo(serialNo);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (serialNo.equals(sn)){
            	Log.d("PelvadexService", "绑定序列号成功!!!:"+serialNo);
            	serialNo = serialNo;
                if (listener != null) {
                    PelvadexController controller = (PelvadexController) listener;
                    Log.d("SocketService", "绑定成功！！！...");
                    ThreadWaiter.ThreadWaiterHolder.INSTANCE.wake();
                    VdiListener bindListener = controller.bindListener;
                    if (bindListener != null) {
                        ((BoschVdiConnector) bindListener).onBindResult();
                    }
                }
            } else {
                try {
					Log.d("PelvadexService", "序列号不一致，重新绑定-----"+"sn="+sn+",serialNo="+serialNo);
                	sendSerialNo(serialNo);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            intent.putExtra("CMD", "UNKNOW");
        }
        AppContextHolder.getContext().sendBroadcast(intent);
    }

    /**
     * Reads one frame: a 4-byte header, then the length plus 1 more bytes (body and checksum), and
     * returns everything together. Returns null when the socket is not open, at end of stream, or
     * when the header is not 5A 5A 00.
     */
    public final synchronized byte[] readPacket() throws IOException {
    	byte[] result = null;
        synchronized (this) {
            if (isOpen()) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                InputStream inputStream = socket.getInputStream();
                byte[] data = new byte[4];
                int count = inputStream.read(data);
                int bodyLength = 0;
                if (count != -1) {
                    Log.d("PelvadexService", "==PelvadexService receive:");
                    // A bad header also wakes a waiting connect; bodyLength stays 0, so null is
                    // returned.
                    if ((data[0] != 0x5A || data[1] != 0x5A || data[2] != 0x00)) {
                        Log.d("PelvadexService", "==vdi receive:Error - protocol(5A 5A 00 len cmd CS) validate error.");
                        if (listener != null) {
                            Log.d("SocketService", "绑定错误!!!");
                            ThreadWaiter.ThreadWaiterHolder.INSTANCE.wake();
                        }
                    } else {
                        // The length byte is read unsigned: 0x0B gives 11, so 12 more bytes
                        // follow, 16 in all, which is enough for a command 5 packet.
                        byte[] bytes = {data[3]};
                        int length = bytes.length;
                        for (int i = 0; i < length; i++) {
                            bodyLength += (bytes[i] & 0xff) << (8 * (length - i - 1));
                        }
                    }
                }
                if (bodyLength != 0) {
                    os.write(data);
                    byte[] dataBody = new byte[bodyLength + 1];
                    int index = 0;
                    // Loops because one read may return fewer bytes than asked for; end of stream
                    // in the middle of the body returns null.
                    while (index != dataBody.length) {
                        int n = inputStream
                                .read(dataBody, index, dataBody.length - index);
                        if (n == -1) {
                            return null;
                        }
                        index += n;
                    }
                    os.write(dataBody);
                    result = os.toByteArray();
                    os.close();
                    Log.d("PelvadexService", "==PelvadexService receive:");
                }
            } else {
                Log.d("PelvadexService", "==PelvadexService send:Client is null!!");
            }

        }

        return result;
    }
}
