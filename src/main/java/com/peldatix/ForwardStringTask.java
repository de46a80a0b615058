/*
 * Reads a version string from the first element of a JSON array and passes it to the shared
 * diagnostic runner's package-info check, on whatever thread runs this task.
 */
package com.peldatix;

import org.json.JSONArray;
import org.json.JSONException;

public final class ForwardStringTask implements Runnable {

    public final JSONArray array;

    public ForwardStringTask(JSONArray array) {
        this.array = array;
    }

    @Override
    public final void run() {
        // Stays empty when the array is null, its first element is null or reading throws, so the
        // check still runs, with an empty string.
        String versionCode = "";
        JSONArray jsonArray = array;
        if (jsonArray != null) {
            try {
                if (!jsonArray.isNull(0) && jsonArray.length() > 0) {
                    versionCode = jsonArray.getString(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        DiagnosticApplicationPlugin.applicationContext.diagnosticRunner.checkPackageInfo(versionCode);

    }
}
