package app.serial;

/**
 * Receives each checked packet that SerialPortUtils reads from the serial port.
 */
public interface SerialDataListener {

    void onSerialDataAvailable(byte[] data);
}
