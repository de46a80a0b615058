package app.datastream2;

/**
 * Told of a picked row (GenericAdapter) or of a state change (BluetoothWatcher); each
 * implementer overrides the one it takes.
 */
public interface StateListener {

    default void onItemSelected(int position) {
    }

    default void onStateChanged(int state) {
    }
}
