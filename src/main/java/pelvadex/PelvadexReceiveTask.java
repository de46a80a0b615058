/*
 * Connects the shared PelvadexClient to its local address, retrying until the socket is open, then
 * reads and handles packets until a read fails. Once connected, if the client has a listener, it
 * compares the serial from DeviceUtils.getSerialNo with the client's serialNo. A match wakes the
 * thread waiting in PelvadexController.connect; otherwise it sends the client's serialNo, and the
 * wake comes later from handlePacket or readPacket. A null or short read, or any exception, closes
 * the socket and ends the task, so reconnecting needs a new task.
 */
package pelvadex;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.common.ThreadWaiter;

import appcontext.AppContextHolder;

import java.io.IOException;
import java.net.Socket;

public final class PelvadexReceiveTask implements Runnable {

    public final PelvadexClient client;

    @Override
    public final void run() {
        boolean connected;
        PelvadexClient c = client;

        while (!c.isOpen()) {
            connected = false;
            try {
                // A closed Socket cannot be connected again, so a new one replaces it.
                if ((null == c.socket) || (c.socket.isClosed())) {
                    c.socket = new Socket();
                }
                // Uses a 10 second connect timeout; after a failure the loop tries again at once.
                c.socket.connect(c.address, 10000);
                c.socket.setTcpNoDelay(true);
                connected = true;
            } catch (IOException e) {
                // not reachable yet, try again
            }

            if (connected) {
            	Log.d("PelvadexService", "虚拟热点连接成功!!");
                if (c.listener != null) {
                    PelvadexController controller = (PelvadexController) c.listener;
                    Log.d("SocketService", "连接本地服务成功...");
                    String serialNo = com.draronex.diagnostic.common.DeviceUtils.getSerialNo(AppContextHolder.getContext());
                    if (!TextUtils.isEmpty(serialNo) && serialNo.equals(controller.client.serialNo)) {
                        ThreadWaiter.ThreadWaiterHolder.INSTANCE.wake();
                    } else {
                        PelvadexClient target = controller.client;
                        try {
                            target.sendSerialNo(target.serialNo);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // read and handle packets while the connection stays open
        while (c.isOpen()) {
        	Log.d("PelvadexService", "==PelvadexService receive data......");
            try {
                byte[] response = c.readPacket();
                // At least 5 bytes are needed because handlePacket reads the command at index 4.
                if(response!=null && response.length>4){
                    c.handlePacket(response);
                }else{
                	Log.d("PelvadexService", "==PelvadexService received msg is empty or null!");
                    c.close();
					break;
				}
            } catch (Exception e) {
                Log.e("PelvadexService", e.toString());
                c.close();
                break;
            }
        }
    }

    public PelvadexReceiveTask(PelvadexClient client) {
        super();
        this.client = client;
    }

}
