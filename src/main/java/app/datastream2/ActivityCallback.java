package app.datastream2;

/**
 * The host that the data-stream fragments report to (DataStreamActivity); they cast it back to
 * the activity to call it.
 */
public interface ActivityCallback {
}
