package app.datastream5;

/**
 * Receives the playback states and frames of a DataStreamPlayer (the JavaScript event bridge).
 */
public interface DataStreamListener {
}
