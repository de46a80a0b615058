/*
 * Runs a diagnostic package on the native library behind MyExport and relays its traffic as
 * NativeMessage objects. Native callbacks such as onNativeMessagePrepared, firmware progress and
 * library close become type 120 messages, and most of them are written to writeChannel, whose
 * reader feeds startReadChannel. In the other direction, readProcessor drains readQueue and hands
 * type 120 messages back to the library through handleLegacyMessage. A 16-byte snapshot in
 * sharedData, together with lastSequence, lets a repeated native frame be answered on a private
 * HandlerThread instead of being forwarded again. start() creates that thread, and a native load
 * failure turns sendExitMessage into a no-op.
 */
package app.vm;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.common.BluetoothNameFilter;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.QueueBase;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.davm.NativeMessage;
import com.ralmezo.platform.DiagnosisNativeCallback;
import com.ralmezo.platform.MyExport;

import diag.handler.DavmNotificationHandler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import app.bluetooth2.Packet;
import app.loader.DiagnosticLoader;

import message.channel.AbstractMessageService;
import message.channel.HandlerChain;
import message.channel.Recyclable;

public final class NativeVm extends AbstractMessageService<NativeMessage> implements DiagnosisNativeCallback, ReadChannelProcessor.MessageListener<NativeMessage>, FailureListener
{

    public DiagnosticLoader environment;

    public ReadChannelProcessor<NativeMessage> readProcessor;

    public HandlerThread handlerThread;

    public Handler handler;

    /**
     * Set only by onNativeFailure and cleared by start(); while it is true, sendExitMessage does
     * nothing.
     */
    public AtomicBoolean failed;

    /**
     * Set once the native side reports that its close has completed, so that sendExitMessage no
     * longer calls shareUnlock.
     */
    public boolean libraryClosed;

    /**
     * Copy of the first 16 bytes of the latest saveToData frame. It is allocated on the first
     * frame and then reused, and bytes 7 and 8 are overwritten before it is restored.
     */
    public byte[] sharedData;

    /**
     * Sequence of the last forwarded frame with data[0] == 4 and data[10] == 14. It is -1 after
     * any other frame.
     */
    public int lastSequence;

    public QueueBase<NativeMessage> readQueue;

    public QueueBase<NativeMessage> writeChannel;


    public NativeVm(Context context, long cid, DiagnosticPackageInfo packageInfo, EventExecutorGroup executor)
    {
        super(context, packageInfo, executor);
        this.channelId = cid;

        readQueue = new QueueBase<NativeMessage>();
        writeChannel = new QueueBase<NativeMessage>();
        // Messages written to writeChannel leave the VM through the base service's read channel.
        this.startReadChannel(writeChannel.getReader());

        BluetoothNameFilter addressHolder = readQueue.getNameFilter();
        if (holder == null)
        {
            holder = addressHolder;
        }

        // readProcessor consumes readQueue, a separate queue from writeChannel.
        this.readProcessor = new ReadChannelProcessor<>(this, readQueue.getReader(), this);
        this.environment = new DiagnosticLoader(super.context);
        this.environment.addCallback(this);
        this.environment.setPackageInfo(super.packageInfo);
        // The loader registered with MyExport carries this VM as a callback.
        MyExport.setEnvironment(environment);

        DynamicLibraryLoader<NativeMessage> loader = new DynamicLibraryLoader<>(this, environment);
        // A load failure reaches onNativeFailure, which marks the VM failed and queues a "native
        // failed" packet.
        loader.failureListener=this;

        this.task = loader;
        this.failed = new AtomicBoolean(false);
    }

    @Override
    public final void start()
    {
        // Flags and queue contents from an earlier run are cleared before the base start.
        this.failed.set(false);
        this.readQueue.reset();
        this.writeChannel.reset();
        this.libraryClosed = false;

        super.start();
        // The read processor loops only while isRunning() holds, so it is submitted after the base
        // start.
        this.executor.submit(readProcessor);

        this.handlerThread = new HandlerThread("");
        this.handlerThread.start();

        // Unlocks the shared data again when the same sequence is reported twice
        this.handler = new Handler(this.handlerThread.getLooper())
        {
            @Override
            public final void handleMessage(Message message) {
                // sharedData is non-null here because messages are posted only from
                // onNativeMessagePrepared after it is filled. The fixed values go into bytes 7 and
                // 8, the same slots that UNLOCK_WITH_SELECTED_KEY fills from its key.
                byte[] bytes = sharedData;
                bytes[7] = ((byte)0xFF);
                bytes[8] = ((byte)(-7));
                MyExport.restoreFromData(bytes);
                MyExport.shareUnlock();

            }
        };
    }

    @Override
    public final void onCloseDynamicLibraryCompleted()
    {
        // Marked first so that a later sendExitMessage skips shareUnlock.
        libraryClosed = true;
        this.environment.removeCallback(this);

        Packet packet = new Packet();
        Packet.FixedHeader fixedHeader = new Packet.FixedHeader();
        fixedHeader.setType((byte)0x0E);

        Packet.PacketHeader packetHeader = new Packet.PacketHeader();
        packetHeader.setFixedHeader(fixedHeader);
        packetHeader.setTitle("force stop");
        packetHeader.clearInfo();
        packetHeader.resetSize();
        packet.setHeader(packetHeader);
        packet.setPayload(new byte[]{});

        // The packet is serialized into a pooled buffer and copied out. The buffer is then
        // released down to a zero reference count, which returns it to the pool.
        ByteBuf buffer = PooledByteBufAllocator.DEFAULT.buffer(1024);
        packet.writeTo(buffer);

        NativeMessage message = NativeMessage.newInstance();
        message.setType((byte)120);
        message.setCode(((byte)0));
        message.setBody(ByteBufUtil.getBytes(buffer));
        message.setSize((short)message.getBody().length);

        buffer.release(buffer.refCnt());

        // Unlike the other callbacks, this notice goes straight to the client rather than through
        // writeChannel, with the body sent as hex text.
        DAVMNotification notification = DAVMNotification.newInstance();
        notification.setAppId(super.packageInfo.getApplicationId());
        notification.setMessageCode(message.getCode());

        String content = message.getSize() > 0 ? CommonUtils.toHexStringWithLength(message.getBody(), message.getBody().length) : null;
        notification.setMessageContent(content);

        notification.setMessageTime(new Date());
        notification.setMessageType(message.getType());

        try
        {
            // A RemoteException is only printed, and the notification is recycled either way.
            connection.client.serviceNotify(notification.toCustomizedString());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        notification.recycle();
    }

    @Override
    public final boolean handleCommand(String command, String content)
    {
        Log.d("", command + " " + content);

        switch (command)
        {
            case "STOP_LOW_LINK_DATA_LOG":
                MyExport.endLog();
                break;
            case "START_LOW_LINK_DATA_LOG":
                MyExport.startLog(content);
                Log.d("", "trace data path:" + MyExport.getLogPath());
                Log.d("", "diagnose path:" +
                        MyExport.getDiagPath(CommonUtils.localeCountry(packageInfo.getSelectedCulture())));
                break;
            case "UNLOCK_USED_BY_CDS_ACT":
                // Ignored until a first native frame has filled sharedData.
                if (sharedData != null && sharedData.length > 0)
                {
                    try
                    {
                        // Content holds three integers separated by '|': "2|5|1" sets sel 2, index
                        // 5 and focus 1. Only NumberFormatException is caught here.
                        String[] items = content.split("\\|");

                        MyExport.shareSetSel(Integer.parseInt(items[0]));
                        MyExport.shareSetIndex(Integer.parseInt(items[1]));
                        MyExport.shareSetFocus(Integer.parseInt(items[2]));
                        MyExport.shareUnlock();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                break;
            case "UNLOCK_WITH_SELECTED_KEY":
                if (sharedData != null && sharedData.length > 0)
                {
                    try
                    {
                        int value = Integer.parseInt(content);
                        // The key is stored high byte first in bytes 7 and 8, so 300 gives 0x01
                        // and 0x2C; bits above the low 16 are dropped.
                        this.sharedData[7] = (byte)((value & 0xFF00) >> 8);
                        this.sharedData[8] = (byte)(value & 0xFF);
                        MyExport.restoreFromData(sharedData);
                        MyExport.shareUnlock();
                    }catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }

                break;
            case "GET_DIAGNOSTIC_PATH":

                // The reply is a type 121, code 1 message whose body is the UTF-8 path, or empty
                // when no path comes back. If anything here throws, control falls into default and
                // the command reports false.
                try
                {
                    String path = MyExport.getDiagPath(CommonUtils.localeCountry(packageInfo.getSelectedCulture()));

                    NativeMessage message = NativeMessage.newInstance();
                    message.setType((byte)121);
                    message.setCode(((byte)1));
                    byte[] body = new byte[]{};

                    if (!TextUtils.isEmpty(path)) {
                        try {
                            body = path.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    message.setBody(body);
                    message.setSize((short)body.length);

                    this.writeChannel.write(message);

                    break;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            default:
                return false;
        }

        return true;
    }

    @Override
    public final void sendExitMessage(boolean forced)
    {
        // After a native load failure there is nothing to unlock or stop.
        if (this.failed.get()) {
            return;
        }

        if(!forced){
            if (!libraryClosed) {
                MyExport.shareUnlock();
            }

            if (this.handlerThread != null) {
                this.handlerThread.quit();
                try {
                    // Waits at most 500 ms for the handler thread to finish.
                    this.handlerThread.join(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.handlerThread = null;
            }
            // With handler null, a repeated frame reported after this is dropped rather than
            // answered.
            this.handler = null;
            Log.i("", "VMv1 stopped " + (forced ? "forced" : "normal"));
        }else{
            Log.i("", "VMv1 stopping forced,waiting PT_END....");
            // A forced exit only asks the library to close and stops receiving its callbacks; the
            // handler thread is left running.
            MyExport.CloseDynamicLibrary();
            this.environment.removeCallback(this);
        }
    }

    public final void handleLegacyMessage(Recyclable message)
    {
        NativeMessage nativeMessage = (NativeMessage)message;

        // Only type 120 messages go back to the library. A non-empty body is restored first, then
        // shareUnlock runs even for an empty body. Other types are ignored, and exceptions are
        // logged.
        if (nativeMessage.getType() == 120) {
            try {
                if (nativeMessage.getType() == 120)
                {
                    byte[] data = nativeMessage.getBody();
                    if (data != null && data.length > 0)
                    {
                        MyExport.restoreFromData(data);
                    }

                    MyExport.shareUnlock();
                }
            } catch (Exception e) {
                Log.d("", "handleLegacyMessage failed:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onNativeFailure()
    {
        // Set before the packet is queued, so any sendExitMessage after this returns at once.
        this.failed.set(true);

        Packet packet = new Packet();
        Packet.FixedHeader fixedHeader = new Packet.FixedHeader();
        fixedHeader.setType((byte)0x0E);

        Packet.PacketHeader packetHeader = new Packet.PacketHeader();
        packetHeader.setFixedHeader(fixedHeader);
        packetHeader.setTitle("native failed");
        packetHeader.clearInfo();
        packetHeader.resetSize();
        packet.setHeader(packetHeader);
        packet.setPayload(new byte[]{});

        ByteBuf buffer = PooledByteBufAllocator.DEFAULT.buffer(1024);
        packet.writeTo(buffer);

        NativeMessage message = NativeMessage.newInstance();
        message.setType((byte)120);
        message.setCode(((byte)0));
        message.setBody(ByteBufUtil.getBytes(buffer));
        message.setSize((short)message.getBody().length);

        buffer.release(buffer.refCnt());
        // Unlike onCloseDynamicLibraryCompleted, this packet travels through writeChannel.
        this.writeChannel.write(message);
    }

    @Override
    public final void registerHandlers(HandlerChain<NativeMessage> handlerChain)
    {
        handlerChain.addHandler(new DavmNotificationHandler());
    }

    @Override
    public final void onNativeMessagePrepared()
    {
        // A null snapshot sends nothing and leaves sharedData and lastSequence unchanged.
        byte[] data = MyExport.saveToData();

        // This is only logged; the frame is still processed when the VM is not running.
        if (!isRunning()) {
            Log.d("", "<----- messsage up after machine stopped.");
        }

        if (data != null)
        {
            if (sharedData == null) {
                sharedData = new byte[16];
            }
            // The snapshot must hold at least 16 bytes, or arraycopy throws.
            System.arraycopy(data, 0, sharedData, 0, 16);

            if ((data[0] == 4) && (data[10] == 14))
            {
                // The sequence comes from bytes 3 and 4, high byte first, so 0x01 and 0x2C give
                // 300.
                int i = ((data[3] & 0xFF) << 8) | data[4] & 0xFF;
                // A repeat of the last forwarded sequence is not forwarded again. Instead, about 1
                // ms later the handler thread restores sharedData with fixed bytes 7 and 8 and
                // unlocks.
                if (this.lastSequence == i)
                {
                    // A normal stop clears the handler; a repeat arriving after it is dropped.
                    Handler handler = this.handler;
                    if (handler != null) {
                        Message message = handler.obtainMessage(1987);
                        handler.sendMessageDelayed(message, 1L);
                    }
                    return;
                }

                this.lastSequence = i;
            }else{
                // -1 can never equal a 16-bit sequence, so the next qualifying frame is always
                // forwarded.
                this.lastSequence = -1;
            }

            NativeMessage message = NativeMessage.newInstance();
            message.setType((byte)120);
            message.setCode(((byte)0));
            // The native array itself becomes the body, while sharedData keeps its own copy.
            message.setBody(data);
            message.setSize((short)data.length);

            this.writeChannel.write(message);
        }
    }

    @Override
    public final void onVCIFirmwareUpgradeProgressChanged(int progress)
    {
        Log.d("", "Firmware Upgrade:" + progress);
        // Progress goes out as decimal text, so 42 becomes the two bytes "42". Code 1 marks this
        // VCI progress, and the Zoo progress below uses code 2.
        byte[] body = String.valueOf(progress).getBytes();

        NativeMessage message = NativeMessage.newInstance();
        message.setType((byte)120);
        message.setCode(((byte)1));
        message.setBody(body);
        message.setSize((short)body.length);

        this.writeChannel.write(message);
    }

    @Override
    public final void onZooFirmwareUpgradeProgressChanged(int progress)
    {
        Log.d("", "Zoo Firmware Upgrade:" + progress);
        byte[] body = String.valueOf(progress).getBytes();

        NativeMessage message = NativeMessage.newInstance();
        message.setType((byte)120);
        // Code 2 tells this apart from the VCI progress message, which uses code 1.
        message.setCode(((byte)2));
        message.setBody(body);
        message.setSize((short)body.length);

        this.writeChannel.write(message);
    }
}
