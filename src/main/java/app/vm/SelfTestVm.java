/*
 * Runs a self test as a message service. start() turns the package keywords into integers and
 * starts SelfTester, which reports each result through onStatus. While the service runs, results
 * are written as type 121 messages to messageChannel, whose reader feeds the base read channel.
 * Once the service has stopped, a single notification goes straight to the client instead.
 * sendExitMessage stops the tester unless stopped is set.
 */
package app.vm;

import android.content.Context;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.peldatix.selftest.SelfTester;
import com.draronex.diagnostic.common.QueueBase;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.davm.NativeMessage;

import diag.handler.DavmNotificationHandler;

import io.netty.util.concurrent.EventExecutorGroup;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import listener.StatusListener;

import message.channel.AbstractMessageService;
import message.channel.HandlerChain;

public final class SelfTestVm extends AbstractMessageService<NativeMessage> implements StatusListener{
    public QueueBase<NativeMessage> messageChannel;

    /**
     * Cleared by start(); when set, sendExitMessage returns without stopping the tester.
     */
    public AtomicBoolean stopped;

    public SelfTester selfTester;

    public SelfTestVm(Context context, long cid,DiagnosticPackageInfo packageInfo, EventExecutorGroup executor)
    {
        super(context, packageInfo, executor);
        this.channelId = cid;

        this.stopped = new AtomicBoolean(false);
        this.messageChannel = new QueueBase<NativeMessage>();
        this.startReadChannel(messageChannel.getReader());

        // The tester gets this VM as its StatusListener, so its results arrive in onStatus.
        selfTester = new SelfTester(context,this);
    }

    @Override
    public final void onStatus(String appName, int total, boolean isSuccess){
        if(isRunning())
        {
            try {
                NativeMessage message = NativeMessage.newInstance();
                message.setType((byte)121);
                message.setCode(((byte)5));
                // The body is two bytes: the low byte of total, then 1 or 0 for success. A total
                // of 300 is sent as 0x2C.
                byte[] body = new byte[]{(byte)(total & 0xFF), (byte)((isSuccess? 1:0)&0xFF)};
                message.setBody(body);
                message.setSize((short)body.length);

                messageChannel.write(message);

                // When getState() is false, a code 3 message with an empty body follows the code 5
                // result.
                if(!selfTester.getState()) {
                    try {
                        NativeMessage message1 = NativeMessage.newInstance();
                        message1.setType((byte)121);
                        message1.setCode((byte)3);
                        body = new byte[]{};
                        message1.setBody(body);
                        message1.setSize((short)body.length);

                        messageChannel.write(message1);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            NativeMessage message = NativeMessage.newInstance();
            message.setType((byte)121);
            // Code 3 when getState() is false, else code 5. The body is always empty, so the
            // notification content is null.
            message.setCode(!selfTester.getState()?(byte)3:(byte)5);
            byte[] body = new byte[]{};
            message.setBody(body);
            message.setSize((short)body.length);

            DAVMNotification notification = DAVMNotification.newInstance();
            notification.setAppId(super.packageInfo.getApplicationId());
            notification.setMessageTime(new Date());
            notification.setMessageType(message.getType());
            notification.setMessageCode(message.getCode());

            String content = message.getSize() > 0 ? Base64.encodeToString(message.getBody(), 0, message.getSize(), Base64.DEFAULT) : null;
            notification.setMessageContent(content);

            try {
                // A RemoteException is printed, and the notification and message are still
                // recycled.
                connection.client.serviceNotify(notification.toJson());
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            notification.recycle();
            message.recycle();
        }
    }

    @Override
    public final void start()
    {
        this.stopped.set(false);
        this.messageChannel.reset();

        super.start();
        // Each keyword must parse as an integer; a non-numeric one throws NumberFormatException
        // before the tester starts.
        int[]arr=new int[super.packageInfo.getKeywords().length];

        for (int i = 0; i < super.packageInfo.getKeywords().length; i++)
            arr[i]=Integer.valueOf(super.packageInfo.getKeywords()[i]);
        // The integer keywords go to the tester together with a null second argument.
        selfTester.start(arr,null);
    }

    @Override
    public final void registerHandlers(HandlerChain<NativeMessage> handlerChain)
    {
        handlerChain.addHandler(new DavmNotificationHandler());
    }


    @Override
    public final boolean handleCommand(String name, String content) {
        Log.d("VMSelfTest", name + " " + content);
        // No commands are handled here; each is logged and reported as not handled.
        return false;
    }

    @Override
    public final void sendExitMessage(boolean forced)
    {
        if (this.stopped.get()) {
            return;
        }
        // Runs for forced and normal exits alike; only the log text differs.
        selfTester.stop();   //call this function when service end
        Log.i("VMSelfTest", "VM(SelfTest) stopping " + (forced ? "forced" : "normal"));
    }

}
