/*
 * Runnable that defers one of four static DiagnosticApplicationPlugin calls, chosen by kind, and
 * casts payload to the argument type that call expects.
 */
package com.peldatix;

import org.json.JSONArray;

public final class JsonArrayTask implements Runnable {
    public final int kind;

    public final Object payload;

    @Override
    public final void run() {
        switch (kind) {
            // Any kind other than 0, 1 or 2 lands here, so payload must be the plugin itself or
            // the cast throws ClassCastException.
            default:
                DiagnosticApplicationPlugin.runCloseWifiSystem((DiagnosticApplicationPlugin) payload);
                break;
            case 0:
                DiagnosticApplicationPlugin.runDiagnosticInput((JSONArray) payload);
                break;
            case 1:
                DiagnosticApplicationPlugin.runDownloadAndInstallPackage((JSONArray) payload);
                break;
            case 2:
                DiagnosticApplicationPlugin.invokeDiagnosticSelectListEx((JSONArray) payload);
                break;
        }
    }

    public JsonArrayTask(Object payload, final int kind) {
        this.kind = kind;
        this.payload = payload;
    }
}
