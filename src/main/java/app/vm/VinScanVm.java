/*
 * Runs a VIN scan as a message service. start() starts a VinScanTask built with the package's
 * selected culture, which reports through onVinReceived and onScanFinished. While the service
 * runs, results become type 121 messages on messageChannel, whose reader feeds the base read
 * channel. After the service stops, a received VIN is sent to the client as a notification
 * instead. Code 3 carries a VIN and code 2 marks the end of the scan.
 */
package app.vm;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.peldatix.vinscan.VinScanner;
import com.draronex.diagnostic.common.QueueBase;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.davm.NativeMessage;

import diag.handler.DavmNotificationHandler;

import io.netty.util.concurrent.EventExecutorGroup;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import message.channel.AbstractMessageService;
import message.channel.HandlerChain;

import vin.VinListener;
import vin.VinScanTask;

public final class VinScanVm extends AbstractMessageService<NativeMessage> implements  VinListener{
    public QueueBase<NativeMessage> messageChannel;

    /**
     * Cleared by start(); when set, sendExitMessage returns at once.
     */
    public AtomicBoolean stopped;

    public VinScanTask vinScanner;

    public VinScanVm(Context context, long cid,DiagnosticPackageInfo packageInfo, EventExecutorGroup executor) {
        super(context, packageInfo, executor);
        this.channelId = cid;

        this.stopped = new AtomicBoolean(false);
        this.messageChannel = new QueueBase<>();
        this.startReadChannel(messageChannel.getReader());
        // The scan task gets the selected culture and this VM as its VinListener.
        this.vinScanner=new VinScanTask(context,packageInfo.getSelectedCulture(),this);
    }

    @Override
    public final void onVinReceived(String vin) {
        if(isRunning()) {
            try {
                NativeMessage message = NativeMessage.newInstance();
                message.setType((byte)121);
                message.setCode(((byte)3));
                byte[] body = new byte[]{};

                // A null or empty VIN is sent as an empty body. Otherwise the body is the VIN in
                // UTF-8, so "1HGCM" is five bytes.
                if (!TextUtils.isEmpty(vin)) {
                    try {
                        body = vin.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                message.setBody(body);
                message.setSize((short)body.length);

                messageChannel.write(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            // After the service has stopped, the VIN bypasses messageChannel and goes to the
            // client as JSON. Its content is Base64, or null for an empty VIN.
            NativeMessage message = NativeMessage.newInstance();
            message.setType((byte)121);
            message.setCode((byte)3);
            byte[] body = new byte[]{};

            if (!TextUtils.isEmpty(vin)) {
                try {
                    body = vin.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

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
                connection.client.serviceNotify(notification.toJson());
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // The notification and message are recycled here because nothing else receives them.
            notification.recycle();
            message.recycle();
        }
    }

    @Override
    public final void onScanFinished() {
        try {
            // Written whether or not the service is still running, unlike onVinReceived.
            NativeMessage message = NativeMessage.newInstance();
            message.setType((byte)121);
            message.setCode(((byte)2));
            message.setBody(new byte[]{});
            message.setSize((short)0);

            messageChannel.write(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void start()
    {
        this.stopped.set(false);
        this.messageChannel.reset();

        super.start();
        // The scan starts only after the base service has started.
        vinScanner.start();


    }

    @Override
    public final void registerHandlers(HandlerChain<NativeMessage> handlerChain)
    {
        handlerChain.addHandler(new DavmNotificationHandler());
    }


    @Override
    public final boolean handleCommand(String name, String content) {
        // Every command is logged and reported as not handled.
        Log.d("", name + " " + content);
        return false;
    }

    @Override
    public final void sendExitMessage(boolean forced)
    {
        // Returns early when stopped is set, which start() clears.
        if (this.stopped.get()) {
            return;
        }
       VinScanner.stop();
        Log.i("", "VM(VinScaner) stopping " + (forced ? "forced" : "normal"));
    }

}
