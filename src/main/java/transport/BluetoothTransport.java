/*
 * Connects to a bonded Bluetooth device over an RFCOMM socket and exposes the socket's streams for
 * reading and writing. onStartChecked must succeed before the streams are non-null, and
 * onStopChecked closes the socket and streams and clears all three fields.
 */
package transport;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public final class BluetoothTransport extends StreamTransport {
    public BluetoothDevice device;
    public BluetoothSocket socket;

    // outputStream is set up in onStartChecked().
    public OutputStream outputStream;
    // inputStream is set up in onStartChecked()
    public InputStream inputStream;

    public BluetoothTransport(BluetoothDevice device) {
        this.device = device;
        this.socket = null;
    }

    @Override
    public final InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public final OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public final void onStopChecked() {
        try {
            if (socket != null) socket.close();
            if (outputStream != null) outputStream.close();
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block clears the references even when a close throws, so a later start
            // begins from null fields.
            socket = null;
            outputStream = null;
            inputStream = null;
        }
    }

    @Override
    public final void onStartChecked() throws IOException {
        boolean running = true;
        // With this null, TextUtils.isEmpty is true and the standard SPP UUID is always used.
        final String ACTION_SPP_GUID = null;
        // A null or unbonded device stops the transport without throwing.
        if (device != null
                && device.getBondState() == BluetoothDevice.BOND_BONDED) try {
            // For generic SPP devices, use the standard serial port profile UUID.
            UUID uuid = UUID.fromString(TextUtils.isEmpty(ACTION_SPP_GUID) ? "00001101-0000-1000-8000-00805f9b34fb" : ACTION_SPP_GUID);
            socket = device.createRfcommSocketToServiceRecord(uuid);
            // try to connect to the serial slave of bt device.
            if (!socket.isConnected()) socket.connect();
            running = socket.isConnected();
            // A socket still not connected after connect() stops the transport, leaving both
            // streams null.
            if (!running) stopSafely();
            else {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            }
        } catch (IOException e) {
            // Connection failures are printed and rethrown to the caller.
            e.printStackTrace();
            throw e;
        } else stopSafely();
    }
}
