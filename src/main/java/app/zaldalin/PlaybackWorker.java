package app.zaldalin;

/**
 * The job a channel runs on its executor beside the reader: the native library loader of a
 * non-SchemaV1 package (LibraryLoader).
 */
public interface PlaybackWorker extends Runnable {
}
