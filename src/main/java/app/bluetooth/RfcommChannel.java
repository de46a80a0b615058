/*
 * Implements CommClient over a classic Bluetooth RFCOMM socket with blocking stream reads and
 * writes. The socket and both streams are static, so all instances share one link. connect looks
 * the device up through BluetoothDeviceManager and opens the socket. read and write use the
 * streams, and an IO failure in either tears the link down through disconnect.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import bluetooth.BluetoothDeviceManager;
import com.peldatix.ConnectCallback;
import com.draronex.diagnostic.common.CommonUtils;

import app.comm.CommClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public final class RfcommChannel extends CommClient {

	public BluetoothDevice device = null;

	public static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Static, so disconnect on any instance closes the link for every instance.
	 */
	public static BluetoothSocket socket = null;
	public static InputStream mmInStream = null;
	public static OutputStream mmOutStream = null;

	@Override
	public final synchronized boolean disconnect() {
		try {
			if (socket != null) {
				if (mmInStream != null) {
					mmInStream.close();
				}
				if (mmOutStream != null) {
					mmOutStream.close();
				}
				if (socket != null) {
					socket.close();
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		} catch (NullPointerException e) {
			return false;
		} finally {
			socket = null;
			mmInStream = null;
			mmOutStream = null;
		}
	}

	/**
	 * Returns true at once if already connected. Otherwise needs the adapter on and a device from
	 * BluetoothDeviceManager.findDeviceByPrefix, then opens an insecure socket to SPP_UUID and blocks
	 * until connect finishes or fails.
	 */
	@Override
	public final boolean connect(String address) {
		if (socket != null && socket.isConnected()) {
			return true;
		}

		// A socket that exists but is not connected is closed before a new one replaces it.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Log.e("BluetoothSocketClient", ">>>adapter is null");
			return false;
		}

		if (adapter.getState() != BluetoothAdapter.STATE_ON) {
			return false;
		}

		// The argument is passed to findDeviceByPrefix as is. A null result ends the attempt with
		// false.
		device = BluetoothDeviceManager.findDeviceByPrefix(address);
		if (device == null) {
			Log.e("BluetoothSocketClient", ">>>adapter.getRemoteDevice is null");
			return false;
		}

		// Discovery is cancelled first because it is well known to slow or break RFCOMM connects.
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}

		try {
			socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
		} catch (Exception e) {
			Log.e("BluetoothSocketClient", ">>>getInputStream：" + e.getMessage());
			return false;
		}

		try {
			// Drops streams from an earlier socket before connect blocks.
			closeStreams();
			socket.connect();
			mmInStream = socket.getInputStream();

			mmOutStream = socket.getOutputStream();
		} catch (IOException e) {
			// On failure the socket is closed and set to null, so isConnected reports false and
			// the next connect starts fresh.
			Log.e("BluetoothSocketClient", ">>>connect："+ device.getAddress() +"--->" + e.getMessage());
			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (Exception e2) {
			}
			closeStreams();
			return false;
		}

		return true;
	}

	@Override
	public final String getAddress() {
		return device == null ? null : device.getAddress();
	}

	@Override
	public final boolean isConnected() {
		if (socket == null) {
			return false;
		}
		return socket != null && socket.isConnected();
	}

	/**
	 * Needs device from an earlier successful lookup and returns false at once without it. It
	 * retries every 10 ms for up to 5 s, but each connect blocks, so one attempt can run past that
	 * window.
	 */
	@Override
	public final boolean reconnect() {
		long ms = System.currentTimeMillis();

		while (System.currentTimeMillis() - ms < 5 * 1000) {
			if (device == null) {
				return false;
			}

			boolean ok = connect(device.getAddress());

			if (ok)
				return true;

			CommonUtils.sleepQuietly(10);
		}

		return false;
	}

	/**
	 * Returns -1 when there is no stream. On an IOException it disconnects and returns 0.
	 * Otherwise it returns InputStream.read's count, which is -1 at end of stream.
	 */
	@Override
	public final int read(byte[] buffer, int cb) {
		if (mmInStream == null) {
			return -1;
		}

		int ret = 0;

		try {
			ret = mmInStream.read(buffer, 0, cb);
		} catch (IOException e) {
			disconnect();
		}

		return ret;
	}

	@Override
	public final byte[] receive() {
		return new byte[0];
	}

	@Override
	public final void setConnectCallback(ConnectCallback session) {

	}

	/**
	 * Sends the whole buffer and flushes it. An IO failure disconnects and returns false, and so
	 * does having no link.
	 */
	@Override
	public final boolean write(byte[] buffer) {
		if (isConnected()) {
			if (mmOutStream != null) {
				try {
					mmOutStream.write(buffer);
					mmOutStream.flush();
				} catch (IOException e) {
					disconnect();
					return false;
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * A field is nulled only when its close succeeds. A stream whose close throws stays
	 * referenced.
	 */
	public final void closeStreams() {
		if (mmInStream != null) {
			try {
				mmInStream.close();
				mmInStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (mmOutStream != null) {
			try {
				mmOutStream.close();
				mmOutStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
