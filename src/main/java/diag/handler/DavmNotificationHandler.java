/*
 * Sends every native message, of any type, as a DAVMNotification through the channel connection's
 * sender. The notification carries the channel's application id, the message code and type, the
 * current time, and the body as a hex string from CultureUtils. A zero size or a missing or empty
 * body sends null content instead. The message is not dispatched any further.
 */
package diag.handler;

import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.common.CultureUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;

import java.util.Date;

import message.channel.MessageDispatcher;
import message.channel.MessageHandler;
import message.channel.Recyclable;

public final class DavmNotificationHandler implements MessageHandler {
    @Override // message.channel.MessageHandler
    public final void handle(MessageDispatcher dispatcher, Recyclable nativeMessage) {
        NativeMessage msg = (NativeMessage) nativeMessage;
        DAVMNotification message = DAVMNotification.newInstance();
        message.setAppId(dispatcher.channel.packageInfo.getApplicationId());
        message.setMessageCode(msg.getCode());
        if (msg.getSize() == 0 || msg.getBody() == null || msg.getBody().length <= 0) {
            message.setMessageContent(null);
        } else {
            message.setMessageContent(CultureUtils.toHexStringWithLength(msg.getBody(), msg.getBody().length));
        }
        message.setMessageTime(new Date());
        message.setMessageType(msg.getType());
        dispatcher.channel.connection.sender.send(message);
    }
}
