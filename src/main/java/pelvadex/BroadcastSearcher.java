/*
 * Holds a UDP socket bound to any free local port, a search request and port 9876; if opening
 * fails, socket stays null.
 */
package pelvadex;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.logging.Logger;

public final class BroadcastSearcher {

	public DatagramSocket socket;
	public BroadcastRequest request = new BroadcastRequest();
	public int port = 9876;

	public BroadcastSearcher() {
		Logger.getLogger(BroadcastSearcher.class.getName());
		try {
			socket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

}
