/*
 * Handles connection-state messages of type 1 and hands every other type back to the dispatcher.
 * For code 1, the first byte of the body is the state: a missing or empty body counts as 0 and
 * stops the channel, and any nonzero byte makes the channel send an exit message. Type-1 messages
 * with any other code are dropped with no effect.
 */
package diag.handler;

import com.draronex.diagnostic.davm.NativeMessage;

import message.channel.AbstractMessageService;
import message.channel.MessageDispatcher;
import message.channel.MessageHandler;
import message.channel.Recyclable;

public final class ConnectionStateHandler implements MessageHandler {
    @Override // message.channel.MessageHandler
    public final void handle(MessageDispatcher dispatcher, Recyclable nativeMessage) {
        NativeMessage msg = (NativeMessage) nativeMessage;
        if (msg.getType() != 1) {
            dispatcher.dispatch(msg);
        } else if (msg.getCode() == 1) {
            byte connectionState = (msg.getBody() == null || msg.getBody().length == 0) ? (byte) 0 : msg.getBody()[0];
            if (connectionState == 0) {
                dispatcher.channel.stop();
            } else {
                AbstractMessageService messageService = dispatcher.channel;
                // forceExiting is true only while sendExitMessage runs and is cleared right after.
                messageService.forceExiting = true;
                messageService.sendExitMessage(true);
                messageService.forceExiting = false;
            }
        }
    }
}
