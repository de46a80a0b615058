package pelvadex;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.common.ThreadWaiter;

import appcontext.AppContextHolder;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public final class PelvadexController implements PelvadexClient.Listener{

    public BroadcastSearcher searcher = null;
    public DeviceInfo info = null;
    public PelvadexClient client = null;

    public PelvadexListener appManager;

    public VdiListener bindListener;

    /**
     * Shares the single PelvadexClient and becomes its listener, so packets reach this controller.
     */
    public PelvadexController() {
        searcher = new BroadcastSearcher();
        if (null == PelvadexClient.instance)
            PelvadexClient.instance = new PelvadexClient();
        client = PelvadexClient.instance;
        client.listener = this;
    }

    public static volatile PelvadexController instance;
    public static PelvadexController getInstance() {
		if (null == instance) {
			synchronized (PelvadexController.class) {
				if (null == instance) {
					instance = new PelvadexController();
				}
			}
		}

		return instance;
	}
    
    /**
     * connect service
     *
     * @return whether the client socket is connected
     */
    public final boolean connect(VdiListener listener) {
		// More than one network interface is required. Otherwise connect returns false without
		// trying.
		int count = 0;
		try {
			Enumeration<NetworkInterface> nifs = NetworkInterface
					.getNetworkInterfaces();
			count = Collections.list(nifs).size();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		if (count > 1) {
			bindListener = listener;
			// When not open (never connected, or closed since), this starts the receive task and
			// blocks until the task or a packet wakes the waiter.
			if (!client.isOpen()) {
				new Thread(new PelvadexReceiveTask(client)).start();
				ThreadWaiter.ThreadWaiterHolder.INSTANCE.await();
			} else {
				String serialNo = com.draronex.diagnostic.common.DeviceUtils.getSerialNo(AppContextHolder.getContext());
				// Matching serials return at once. Otherwise the serial is sent again and the call
				// blocks for the reply.
				if (!TextUtils.isEmpty(serialNo)
						&& serialNo.equals(client.serialNo)) {
				}else{
					try {
						client.sendSerialNo(client.serialNo);
					} catch (IOException e) {
						e.printStackTrace();
					}
					ThreadWaiter.ThreadWaiterHolder.INSTANCE.await();
				}
			}
			// Returns whether the socket is open now.
			return client.isOpen();
		} else {
			Log.d("SocketService", "当前设备不支持打开虚拟热点...");
			return false;
		}
    }
    
    public final void reconnect() {
        // Starts the receive task whenever the socket is not open, also after a dropped
        // connection; the task makes a new socket for a closed one.
        if (!client.isOpen()) {
            new Thread(new PelvadexReceiveTask(client)).start();
        }
    }
}
