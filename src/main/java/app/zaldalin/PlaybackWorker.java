package app.zaldalin;

/**
 * The job that plays the channel's messages back on the executor, beside the reader.
 */
public interface PlaybackWorker extends Runnable {
}
