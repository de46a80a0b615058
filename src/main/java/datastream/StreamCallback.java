package datastream;

/**
 * Callbacks of the stream download dialog (UrlDownloadDialog).
 */
public interface StreamCallback {
    /**
     * What the dialog holds to reach back to its owner; PluginCallbackHolder keeps the plugin.
     */
    interface Listener {
    }
}
