/*
 * Takes key and params from the first object of a JSON array through the shared JsonHelper and
 * sends them through the diagnostic runner as a command array.
 */
package com.peldatix;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SendKeyParamsTask implements Runnable {

    public final JSONArray array;

    public SendKeyParamsTask(JSONArray array) {
        this.array = array;
    }

    @Override
    public final void run() {
        JsonHelper instance = JsonHelper.JsonHelperHolder.INSTANCE;
        JSONObject object = instance.getFirstObjectSafe(array);
        int key = instance.getIntOrZero(object, "key");
        int[] params = instance.getIntArray(object, "params");
        DiagnosticApplicationPlugin.applicationContext.diagnosticRunner.sendCommandArray(key, params);
    }
}
