package app.bluetooth2;

/**
 * Registered with BluetoothComm to hear of the link's state; BluetoothComm casts it back to the
 * BluetoothConnection that registered.
 */
public interface StateListener {
}
