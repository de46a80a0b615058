/*
 * Implements CommClient over Bluetooth LE by delegating to the shared BlueClient singleton. The
 * constructor initialises that singleton. connect registers this channel and starts a GATT
 * connection; its result arrives later through the ConnectCallback stored in session. write splits
 * outgoing data into chunks on BlueClient.writeQueue. receive blocks on BlueClient.receiveQueue
 * until the notification callback has queued bytes.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.peldatix.ConnectCallback;
import com.draronex.diagnostic.common.CommonUtils;

import app.comm.CommClient;
import appcontext.AppContextHolder;

import java.util.Arrays;

public final class BleChannel extends CommClient {

	/**
	 * Set by connect and reused by reconnect; getAddress returns it only while a link is up.
	 */
	public String address;
	
	/**
	 * Sets manualDisconnect before calling gatt.disconnect, so the later STATE_DISCONNECTED
	 * callback resets state without reporting a connection break. Nulling writeCharacteristic
	 * makes isConnected false at once, and clearing receiveQueue drops unread bytes. It returns
	 * true whether or not a link existed.
	 */
	@Override
	public final boolean disconnect() {
        BlueClient client = BlueClient.getInstance();

        if (client.adapter != null) {
            if (client.gatt != null) {
                client.manualDisconnect = true;
                client.gatt.disconnect();

                client.reset();
            }
        }

        // Also set when no GATT exists, so a disconnect event that arrives afterwards is still
        // treated as requested.
        client.manualDisconnect = true;

        client.writeCharacteristic = null;

        BlueClient.receiveQueue.clear();

		return true;
	}

    /**
     * init does its work only on the first call, so creating several channels reuses one adapter
     * and callback.
     */
    public BleChannel() {
        BlueClient.getInstance().init(AppContextHolder.getContext());
    }

	/**
	 * The return value does not tell whether the link came up. The outcome comes later from
	 * ConnectSuccessTask or ConnectionBreakTask, through session, or from the 10 s
	 * ConnectTimeoutTask.
	 */
	@Override
	public final boolean connect(final String id) {
		this.address = id;
        BlueClient client = BlueClient.getInstance();

        BluetoothDevice device = client.adapter.getRemoteDevice(address);
        if (device != null) {
            // Registering the channel lets the tasks and reportConnectionBreak reach session;
            // without it no result is reported.
            client.channel = this;
            client.connect(10000, address);
        }

        return true;
	}

	@Override
	public final String getAddress() {
        if (!isConnected())
            return null;

		return this.address;
	}

	@Override
	public final boolean isConnected() {
        return BlueClient.getInstance().isConnected();
	}

	/**
	 * Calls connect with 5 s as its timeout, then polls isConnected every 10 ms for up to 5 s.
	 */
	@Override
	public final boolean reconnect() {

	    BlueClient client = BlueClient.getInstance();

	    // This also posts a ConnectTimeoutTask with the same 5 s limit, which reports a break if
	    // discovery has not finished by then.
	    client.connect(5 * 1000, address);

		long ms = System.currentTimeMillis();

		while (System.currentTimeMillis() - ms < 5 * 1000)
		{
            boolean ok = isConnected();

            if (ok)
                return true;

			CommonUtils.sleepQuietly(10);
		}

		return false;
	}

	@Override
	public final int read(byte[] buffer, int cb) {
        return 0;
	}

	/**
	 * Blocks until at least one byte has arrived, then drains and returns every queued byte, so
	 * the result is empty only if the queue is cleared meanwhile. Interrupts are swallowed and
	 * waiting continues.
	 */
	@Override
	public final byte[] receive() {

        BlueClient client = BlueClient.getInstance();

        byte[] buffer = null;
        BlueClient.receiveLock.lock();
        try {

        while (BlueClient.receiveQueue.isEmpty()) {
            try {
                BlueClient.dataAvailable.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The size read here is only a snapshot. reset can clear the queue from another thread
        // without taking receiveLock.
        int cb = BlueClient.receiveQueue.size();
        if (cb > 0) {
            int ret = 0;
            buffer = new byte[cb];
            while (cb > 0) {
                Byte b = BlueClient.receiveQueue.poll();
                // A null poll means the queue was emptied meanwhile, so the array is trimmed to
                // the bytes copied. For example, a snapshot of 8 with 3 polled before the clear
                // gives a 3-byte result.
                if (b == null) {
                    buffer = Arrays.copyOf(buffer, ret);
                    break;
                }
                buffer[ret++] = b;
                --cb;
            }
        }
        } finally {
        BlueClient.receiveLock.unlock();
        }
        return buffer;
	}

    /**
     * Read by ConnectSuccessTask and ConnectionBreakTask, which cast its plugin field to
     * AtomicBoolean and pass it to BluetoothComm.onConnectResult.
     */
    public ConnectCallback session;

	@Override
	public final void setConnectCallback(ConnectCallback session) {
        this.session = session;
    }

	/**
	 * Splits buffer into 20-byte chunks; 45 bytes gives chunks of 20, 20 and 5. Only the first is
	 * sent here and onCharacteristicWrite sends the rest, also with write-without-response, as
	 * GATT takes one write at a time.
	 */
	@Override
	public final boolean write(byte[] buffer) {
        BlueClient client = BlueClient.getInstance();

        // Clears chunks left from an earlier write so they are not sent after this buffer.
        client.writeQueue.clear();

        // This is the ceiling of length / 20. For example, 40 bytes give N = 2 and 41 bytes give N
        // = 3.
        int N = (buffer.length%20 == 0) ? (buffer.length/20) : (buffer.length/20+1);
        for (int i = 0; i < N; ++i) {
            byte[] dataPart = null;
            // The last chunk runs to the end of the buffer, so it holds from 1 to 20 bytes.
            if (i == N - 1) {
                dataPart = Arrays.copyOfRange(buffer, i * 20, buffer.length);
            } else {
                dataPart = Arrays.copyOfRange(buffer, i * 20, (i+1)*20);
            }

            client.writeQueue.add(dataPart);
        }

        // get one subdata
        if ((client.writeCharacteristic.getProperties()
                & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) > 0) {
            client.writeCharacteristic.setValue((byte[])client.writeQueue.get(0));
            // The head is removed before writing, so the next onCharacteristicWrite sends chunk
            // two from index 0.
            client.writeQueue.remove(0);
            client.gatt.writeCharacteristic(client.writeCharacteristic);
        }

        return true;
	}


}
