/*
 * Starts the app through FrontEndConsole.startApp and checks that the plugin it returns answers
 * getApplicationProfile with nested JSON text.
 */
package com.peldatix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startsAndThePluginAnswersGetApplicationProfile() throws Exception {
        DiagnosticApplicationPlugin plugin = FrontEndConsole.startApp();

        final String[] answer = new String[1];
        // The callback keeps only the result message, which may arrive later from work on the main
        // looper.
        plugin.execute("getApplicationProfile", new JSONArray(), new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answer[0] = result.getMessage();
            }
        });
        long end = System.currentTimeMillis() + 10000;
        // Runs queued main-looper tasks every 20 ms until an answer arrives or 10 seconds pass.
        while (answer[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(answer[0]);
        // The message is a JSON string whose text is itself JSON, so it is parsed once as a String
        // and then as an object.
        assertTrue(JSON.parseObject(JSON.parseObject(answer[0], String.class)) != null);
    }
}
