/*
 * Runnable that defers a static DiagnosticApplicationPlugin call chosen by kind, where kinds 0 and
 * 1 take a JSONArray payload.
 */
package com.peldatix;

import org.json.JSONArray;

public final class JsonPluginTask implements Runnable {
    public final int kind;

    public final Object payload;

    @Override
    public final void run() {
        switch(kind) {
            case 0:
                DiagnosticApplicationPlugin.invokeAddMenuPath((JSONArray) payload);
                break;
            case 1:
                DiagnosticApplicationPlugin.runUpdataEcuDataLocalFile((JSONArray) payload);
                break;
            // Every kind except 0 and 1 ends here and needs the plugin itself as payload, or the
            // cast throws.
            default:
                DiagnosticApplicationPlugin.invokeGetBoundBluetoothAsyn((DiagnosticApplicationPlugin) payload);
                break;
        }
    }

    public JsonPluginTask(Object payload, final int kind) {
        this.kind = kind;
        this.payload = payload;
    }
}
