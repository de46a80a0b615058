/*
 * Writes device log lines from type-2 messages to the Android log under the tag DEVMESSAGE, and
 * passes other types on to the dispatcher. The body is decoded as UTF-8, and the code picks the
 * level: 1 verbose, 2 info, 3 debug, 4 warning, 5 error. Any other code is logged as a warning
 * with a "[not support level]:" prefix, so a line with code 7 still shows up.
 */
package diag.handler;

import android.util.Log;

import com.draronex.diagnostic.davm.NativeMessage;

import java.io.UnsupportedEncodingException;

import message.channel.MessageDispatcher;
import message.channel.MessageHandler;
import message.channel.Recyclable;

public final class DeviceLogHandler implements MessageHandler {
    @Override // message.channel.MessageHandler
    public final void handle(MessageDispatcher dispatcher, Recyclable message) {
        NativeMessage nativeMessage = (NativeMessage) message;
        if (nativeMessage.getType() != 2) {
            dispatcher.dispatch(nativeMessage);
            return;
        }
        String readLogStr;
        try {
            readLogStr = new String(nativeMessage.getBody(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If decoding fails, this error text is logged at the chosen level in place of the
            // line.
            readLogStr = "[error]:" + e.getMessage();
        }
        switch (nativeMessage.getCode()) {
            case 1:
                Log.v("DEVMESSAGE", readLogStr);
                return;
            case 2:
                Log.i("DEVMESSAGE", readLogStr);
                return;
            case 3:
                Log.d("DEVMESSAGE", readLogStr);
                return;
            case 4:
                Log.w("DEVMESSAGE", readLogStr);
                return;
            case 5:
                Log.e("DEVMESSAGE", readLogStr);
                return;
            default:
                Log.w("DEVMESSAGE", "[not support level]:" + readLogStr);
                return;
        }
    }
}
