/*
 * Passes a native message to the channel's client as a DummyDAVMNotification, then calls
 * MyExport.shareAfterDiagUpdate. Unlike DavmNotificationHandler, it keeps the body as raw bytes,
 * with null for a zero size or an empty body. onInvoke receives the notification's simple class
 * name as its second argument. The notification is recycled only after both calls have returned.
 */
package diag.handler;

import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.ralmezo.platform.MyExport;

import java.util.Date;

import app.zaldalin.MessageCallback;
import app.zaldalin.ReadContext;
import message.channel.Recyclable;

public final class DiagUpdateNotifier implements MessageCallback {
    @Override // app.zaldalin.MessageCallback
    public final void onMessage(ReadContext context, Recyclable nativeMessage) {
        NativeMessage msg = (NativeMessage) nativeMessage;
        DummyDAVMNotification message = DummyDAVMNotification.newInstance();
        message.setAppId(context.channel.packageInfo.getApplicationId());
        message.setMessageCode(msg.getCode());
        if (msg.getSize() == 0 || msg.getBody() == null || msg.getBody().length <= 0) {
            message.setMessageContent(null);
        } else {
            message.setMessageContent(msg.getBody());
        }
        message.setMessageTime(new Date());
        message.setMessageType(msg.getType());
        context.channel.sink.client.onInvoke(message, message.getClass().getSimpleName());
        MyExport.shareAfterDiagUpdate();
        message.recycle();
    }
}
