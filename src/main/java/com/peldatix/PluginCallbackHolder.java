package com.peldatix;

import datastream.StreamCallback;

/**
 * Keeps the plugin reference for the stream download dialog and hands it the confirmed URL.
 */
public final class PluginCallbackHolder implements StreamCallback.Listener {

    public final DiagnosticApplicationPlugin plugin;

    public PluginCallbackHolder(DiagnosticApplicationPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The URL the user confirmed in the dialog; its download is queued on the plugin's thread pool.
     */
    public final void onUrlConfirmed(String url) {
        DiagnosticApplicationPlugin.invokeStartUrlDownload(plugin, url);
    }
}
