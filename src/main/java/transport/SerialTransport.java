/*
 * Opens a serial port device at path with baudRate and exposes the port's streams. A start closes
 * any port already held before opening the new one, and invalid parameters fail the start with an
 * exception.
 */
package transport;

import android.text.TextUtils;

import com.draronex.diagnostic.rpc.serialport.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SerialTransport extends StreamTransport {
    public String path;
    public int baudRate = 115200; // default value.
    public SerialPort port;

    @Override
    public final void onStartChecked() throws Exception {
        // Needs a non-empty path and a baud rate of at least 9600.
        boolean valid = !TextUtils.isEmpty(path) && baudRate >= 9600;
        if (!valid) throw new Exception(
                "serial port parameters invalid.");
        if (port != null) port.close();
        try {
            port = new SerialPort(new File(path), baudRate, 0);
        } catch (IOException e) {
            e.printStackTrace();
            // Open failures are printed and rethrown.
            throw e;
        }
    }

    @Override
    public final InputStream getInputStream() {
        // port is dereferenced directly, so these getters need a successful start first.
        return port.getInputStream();
    }

    @Override
    public final OutputStream getOutputStream() {
        return port.getOutputStream();
    }

    @Override
    public final void onStopChecked() {
        if (port != null) port.close();
    }

}
