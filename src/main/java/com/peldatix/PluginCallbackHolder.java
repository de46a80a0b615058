/*
 * Gives a StreamCallback listener access to its plugin; the class declares nothing beyond that
 * stored reference.
 */
package com.peldatix;

import datastream.StreamCallback;

public final class PluginCallbackHolder implements StreamCallback.Listener {

    public final DiagnosticApplicationPlugin plugin;

    public PluginCallbackHolder(DiagnosticApplicationPlugin plugin) {
        this.plugin = plugin;
    }
}
