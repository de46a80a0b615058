/*
 * Bridges a native diagnostic library to this channel. Native callbacks for prepared data,
 * firmware progress, failure and close completion become NativeMessage entries on messageSender or
 * notifications sent to the sink. Incoming messages and named text commands drive MyExport calls.
 * When useHandler is true, as the constructor sets it, message handling, commands and stops run on
 * a HandlerThread dispatched by codes 0 to 3; otherwise they run on the caller's thread. The
 * handler exists only after onStartChecked. savedData keeps the first 16 bytes of the last
 * prepared data, and repeat replies and the unlock commands reuse it.
 */
package app.zaldalin;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.bluetooth2.Packet;
import app.loader.DiagnosticLoader;
import app.vm.FailureListener;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.QueueBase;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.davm.NativeMessage;
import com.ralmezo.platform.DiagnosisNativeCallback;
import com.ralmezo.platform.MyExport;
import diag.handler.DiagUpdateNotifier;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.util.concurrent.EventExecutorGroup;
import message.channel.AddressFilter;
import message.channel.Recyclable;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ZaldaLinBridge extends DummyChannel implements DiagnosisNativeCallback, FailureListener
{
    /**
     * Outgoing queue of native messages. Its callback filter is handed to the reader, and the
     * queue is cleared on each start.
     */
    public QueueBase<NativeMessage> messageSender;
    /**
     * Set by onNativeFailure and cleared on start. While it is set, stopDynamicLibrary makes no
     * native calls.
     */
    public AtomicBoolean nativeFailed;
    public DiagnosticLoader environment;

    /**
     * Set when the native close completes. It makes a later normal stop skip shareUnlock.
     */
    public boolean dynamicLibClosed;
    public byte[] savedData;
    /**
     * Id taken from the last prepared data, or -1 when that data did not carry one. An id equal to
     * the previous one triggers the auto-response.
     */
    public int lastMessageId;
    public boolean useHandler;
    public HandlerThread workerThread;

    /**
     * Set by the worker thread after it handles code 3. A non-forced onStop spins on it.
     */
    public AtomicBoolean stopAcknowledged;
    /**
     * Set by the first forced stop, so repeated forced stops are ignored until the next start.
     */
    public AtomicBoolean forceStopRequested;

    public Handler handler;

    public ZaldaLinBridge(Context context, long sessionId, DiagnosticPackageInfo packageInfo, EventExecutorGroup executor)
    {
        super(context, packageInfo, executor);
        this.sessionId = sessionId;
        this.messageSender = new QueueBase<>();
        AddressFilter filter = this.messageSender.getCallback();

        // A reader is created here only if the superclass did not already provide one.
        if (this.reader == null) {
            this.reader = new MessageReader<>(this, filter, this);
        }
        // Must run before the loader is built, because the loader captures this.environment.
        this.initEnvironment();
        DummyChannel channel = this;

        LibraryLoader loader = new LibraryLoader(channel, this.environment);
        // Setting the listener routes a failed library load to onNativeFailure.
        loader.listener = this;
        this.worker = loader;

        this.nativeFailed = new AtomicBoolean(false);

        this.useHandler = true;
        this.stopAcknowledged = new AtomicBoolean(false);
        this.forceStopRequested = new AtomicBoolean(false);
    }

    @Override
    public final void onStartChecked()
    {
        // Per-session state is reset before super.onStartChecked so a restart does not inherit a
        // failure, a close or a pending forced stop.
        this.nativeFailed.set(false);
        this.messageSender.clear();
        this.dynamicLibClosed = false;
        this.forceStopRequested.set(false);
        super.onStartChecked();

        // Quitting the previous thread keeps a restart from leaving an old worker thread running.
        if (this.workerThread != null) {
            this.workerThread.quit();
        }
        this.workerThread = new HandlerThread("vmv1autoresp");
        this.workerThread.start();
        // Dispatch codes: 0 replies to a repeated message, 1 handles a legacy message, 2 runs a
        // named command from the bundle, and 3 stops the library and then acknowledges.
        this.handler = new Handler(this.workerThread.getLooper()) {
            @Override
            public final void handleMessage(Message message) {
                switch (message.what) {
                    case 0:
                        // Auto-response to a repeated message: patch the saved data and hand it back.
                        savedData[7] = (byte) -1;
                        savedData[8] = (byte) -7;
                        MyExport.restoreFromData(savedData);
                        MyExport.shareUnlock();
                        break;
                    case 1:
                        NativeMessage nativeMessage = (NativeMessage) message.obj;
                        handleLegacyMessage(nativeMessage);
                        // The copy posted by onMessage belongs to this thread and is recycled
                        // right after handling.
                        nativeMessage.recycle();
                        break;
                    case 2:
                        Bundle data = message.getData();
                        handleCommand(
                            data.getString("name"),
                            data.getString("parameter")
                        );
                        break;
                    case 3:
                        // obj holds the boxed forced flag that onStop put there.
                        boolean b = (boolean) message.obj;
                        ZaldaLinBridge.this.stopDynamicLibrary(b);
                        if (ZaldaLinBridge.this.stopAcknowledged != null) {
                            ZaldaLinBridge.this.stopAcknowledged.set(true);
                        }

                        break;
                }
            }
        };
    }

    @Override
    public final void onStop(boolean forced)
    {
        if(!this.useHandler)
        {
            // Direct mode stops on the caller's thread.
            this.stopDynamicLibrary(forced);
            if(forced) {
                // A forced stop returns early. The worker thread, handler and environment callback
                // stay in place, and onCloseDynamicLibraryCompleted later removes the callback.
                return;
            }

            if(this.workerThread != null)
            {
                this.workerThread.quit();
                this.workerThread = null;
            }
        }
        else
        {
            // Cleared before posting so the spin below waits for this stop, not an earlier one.
            this.stopAcknowledged.set(false);
            Message message = this.handler.obtainMessage(3);
            message.obj = forced;
            this.handler.sendMessage(message);
            // A forced stop does not wait for the acknowledgement and leaves the thread and
            // handler in place.
            if(forced) {
                return;
            }

            // Busy-waits until the worker thread has processed code 3. onStop must therefore not
            // be called on that worker thread, since the spin would block the message it waits
            // for.
            while(!this.stopAcknowledged.get()){}
            if(this.workerThread != null)
            {
                this.workerThread.quit();
                this.workerThread = null;
            }
        }

        // With the handler cleared, logEvent and onMessage drop later posts instead of sending
        // them.
        this.handler = null;
        this.environment.removeCallback(this);
    }

    @Override
    public final void registerHandlers(HandlerChain chain) {
        chain.addHandler(new DiagUpdateNotifier());
    }

    @Override
    public final boolean logEvent(String eventName, String arg)
    {
        // Direct mode returns the command's real result. Handler mode returns true even for
        // unknown commands, or when no handler exists and nothing is posted.
        if (!this.useHandler) {
            return this.handleCommand(eventName, arg);
        }
        
        Bundle data = new Bundle();
        data.putString("name", eventName);
        data.putString("parameter", arg);

        if (this.handler != null) {
            Message message = this.handler.obtainMessage(2);
            message.setData(data);
            this.handler.sendMessage(message);
        }
        return true;
    }

    @Override
    public final void onNativeFailure()
    {
        // Setting the flag first makes a later stopDynamicLibrary skip the native close and
        // unlock.
        this.nativeFailed.set(true);
        Packet packet = new Packet();
        Packet.FixedHeader fixedHeader = new Packet.FixedHeader();
        fixedHeader.setType(14);

        Packet.PacketHeader header = new Packet.PacketHeader();
        header.setFixedHeader(fixedHeader);
        header.setTitle("native failed");
        header.clearInfo();
        header.resetSize();

        packet.setHeader(header);
        packet.setPayload(new byte[0]);

        // The packet is serialized into a pooled buffer and its bytes are copied out.
        // release(refCnt()) then drops every reference so the buffer goes back to the pool.
        ByteBuf buffer = PooledByteBufAllocator.DEFAULT.buffer(1024);
        packet.writeTo(buffer);

        NativeMessage startedMessage = NativeMessage.newInstance();
        startedMessage.setType((byte) 0x78);
        startedMessage.setCode((byte) 0x00);
        startedMessage.setBody(ByteBufUtil.getBytes(buffer));
        startedMessage.setSize((short) startedMessage.getBody().length);
        buffer.release(buffer.refCnt());
        // The failure message is queued directly in both modes, never posted as a notification.
        this.messageSender.offer(startedMessage);
    }

    @Override
    public final void onMessage(Recyclable message)
    {
        NativeMessage msg = (NativeMessage) message;
        if(!this.useHandler)
        {
            this.handleLegacyMessage(msg);
        }
        else
        {
            // Before start or after stop the handler is null, and the message is dropped.
            if(this.handler != null)
            {
                // A fresh instance is filled from the fields so the handler thread handles and
                // recycles its own object.
                NativeMessage cpy = NativeMessage.newInstance();
                cpy.setBody(msg.getBody());
                cpy.setCode(msg.getCode());
                cpy.setSize(msg.getSize());
                cpy.setType(msg.getType());
                cpy.setVersion(msg.getVersion());

                Message hm = this.handler.obtainMessage(1);
                hm.obj = cpy;
                this.handler.sendMessage(hm);
            }
        }
    }

    @Override
    public final void onVCIFirmwareUpgradeProgressChanged(int percent)
    {
        // The percent travels as decimal text in the default charset; 42 becomes the two bytes of
        // "42". Type 120 equals 0x78, so both branches use the same type and code.
        byte[] data = String.valueOf(percent).getBytes();
        if(!this.useHandler)
        {
            NativeMessage message = NativeMessage.newInstance();
            message.setType((byte) 120);
            message.setCode((byte) 1);
            message.setBody(data);
            message.setSize((short) data.length);
            this.messageSender.offer(message);
        }
        else
        {
            this.sendVmMessage(0x01, data);
        }
    }

    @Override
    public final void onZooFirmwareUpgradeProgressChanged(int percent)
    {
        // Same as VCI progress but with code 2.
        byte[] data = String.valueOf(percent).getBytes();
        if(!this.useHandler)
        {
            NativeMessage message = NativeMessage.newInstance();
            message.setType((byte) 120);
            message.setCode((byte) 2);
            message.setBody(data);
            message.setSize((short) data.length);
            this.messageSender.offer(message);
        }
        else
        {
            this.sendVmMessage(0x02, data);
        }
    }

    @Override
    public final void onNativeMessagePrepared()
    {
        byte[] data = MyExport.saveToData();

        this.isStarted();

        if(data == null) {
            return;
        }

        if(this.savedData == null)
        {
            this.savedData = new byte[16];
        }
        // Assumes data holds at least 16 bytes, otherwise arraycopy throws.
        System.arraycopy(data, 0, this.savedData, 0, 16);

        int messageId = -1;
        if(data[0] == 0x04 && data[10] == 0x0E)
        {
            // The id is bytes 3 and 4 read big-endian. Example: 0x01 and 0x2C give (1<<8)|44 =
            // 300.
            int high = (data[3] & 0xFF) << 8;
            int low = data[4] & 0xFF;
            messageId = high | low;
            // A repeated id posts code 0 after 1 ms, so the saved data is replayed instead of
            // forwarded. lastMessageId stays unchanged, and the handler must exist here, so this
            // path needs a prior start.
            if(this.lastMessageId == messageId)
            {
                Message message = this.handler.obtainMessage(0);
                this.handler.sendMessageDelayed(message, 1);
                return;
            }
        }

        // Data without an id stores -1. Real ids are 0 to 65535, so -1 never matches one.
        this.lastMessageId = messageId;
        // Data starting with 0x0E is always queued, even in handler mode. Other data goes out as a
        // type 0x78, code 0 notification.
        if(!this.useHandler || data[0] == 0x0E) {
            NativeMessage message = NativeMessage.newInstance();
            message.setType((byte) 120);
            message.setCode((byte) 0);
            message.setBody(data);
            message.setSize((short) data.length);
            this.messageSender.offer(message);
        } else {
            this.sendVmMessage(0x00, data);
        }
    }

    public final boolean handleCommand(String eventName, String parameter)
    {
        // A null name throws here, and an unknown name falls to default and returns false.
        Objects.requireNonNull(eventName);

        switch (eventName)
        {
            case "START_LOW_LINK_DATA_LOG":
            {
                MyExport.startLog(parameter);
                break;
            }

            case "STOP_LOW_LINK_DATA_LOG":
            {
                MyExport.endLog();
                break;
            }

            case "GET_DIAGNOSTIC_PATH":
            {
                try
                {
                    // The path is looked up for the country of the selected culture. A null or
                    // empty path sends an empty body.
                    String path = MyExport.getDiagPath(CommonUtils.localeCountry(this.packageInfo.getSelectedCulture()));
                    byte[] data = new byte[0];
                    if(!TextUtils.isEmpty(path))
                    {
                        try
                        {
                            data = path.getBytes("UTF-8");
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    if(!this.useHandler)
                    {
                        NativeMessage message = NativeMessage.newInstance();
                        // 121 equals 0x79, so both branches send the same type and code.
                        message.setType((byte) 121);
                        message.setCode((byte) 1);
                        message.setBody(data);
                        message.setSize((short) data.length);
                        this.messageSender.offer(message);
                    }
                    else
                    {
                        this.sendNotification(0x79, 1, data);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Returns false only when the lookup or the send throws.
                    return false;
                }
                break;
            }

            case "UNLOCK_WITH_SELECTED_KEY":
            {
                // Both unlock commands do nothing until some prepared data has been saved.
                if(savedData != null && savedData.length > 0)
                {
                    try
                    {
                        // A non-numeric parameter is printed and nothing is selected or unlocked.
                        int key = Integer.parseInt(parameter);
                        // When the saved data starts with 0x19, the environment is re-initialized
                        // before the selection is made.
                        if(savedData[0] == 0x19)
                        {
                            this.initEnvironment();
                        }

                        MyExport.shareSetSel(key);
                        MyExport.shareResetPtr();
                        MyExport.shareUnlock();
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }

                break;
            }

            case "UNLOCK_USED_BY_CDS_ACT":
            {
                if(savedData != null && savedData.length > 0)
                {
                    try
                    {
                        // The parameter has the form "sel|index|focus"; "2|0|5" selects 2, index 0
                        // and focus 5. Fewer than three parts, or a null parameter, throws an
                        // exception this catch does not handle.
                        String[] splits = parameter.split("\\|");
                        MyExport.shareSetSel(Integer.parseInt(splits[0]));
                        MyExport.shareSetIndex(Integer.parseInt(splits[1]));
                        MyExport.shareSetFocus(Integer.parseInt(splits[2]));
                        MyExport.shareUnlock();
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }

                break;
            }

            case "STOP_VDI_SPEED":
            {
                Log.d("DMV", ">>>>>>>>>>>>>>>>>>.shareSwtichCommSpeed CLOSE");
                MyExport.shareSwtichCommSpeed(0);
                break;
            }

            case "INIT_NATIVE_ENV":
            {
                // Re-binds this bridge to the shared native environment on demand.
                initEnvironment();
                break;
            }

            default:return false;
        }
        return true;
    }

    public final void handleLegacyMessage(NativeMessage message)
    {
        // Only messages of type 0x78 are acted on; all others are ignored.
        if(message.getType() == (byte)0x78)
        {
            try
            {
                if(message.getType() == ((byte)0x78))
                {
                    byte[] data = message.getBody();
                    if(data != null && data.length > 0) {
                        // An empty or missing body skips the restore, but the unlock still runs.
                        MyExport.restoreFromData(data);
                    }
                    MyExport.shareUnlock();
                }
            }
            catch (Exception ex)
            {
                // Failures are logged and printed, never propagated to the handler thread.
                Log.d("DummyVMv1", "handleLegacyMessage failed:" + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    public final void stopDynamicLibrary(boolean forced)
    {
        // A forced stop requests the native close once and relies on
        // onCloseDynamicLibraryCompleted for completion. A normal stop only unlocks, and only if
        // the close has not completed. After a native failure neither path makes native calls.
        if(forced)
        {
            if(!this.nativeFailed.get())
            {
                if(this.forceStopRequested.get())
                {
                    Log.i("DummyVMv1", "DummyVMv1 stopping forced has requested,ignored.");
                    return;
                }

                this.forceStopRequested.set(true);
                Log.i("DummyVMv1", "DummyVMv1 stopping forced,waiting PT_END....");
                MyExport.CloseDynamicLibrary();
            }
        }
        else if(!this.nativeFailed.get())
        {
            if(!this.dynamicLibClosed) {
                MyExport.shareUnlock();
            }
            Log.i("DummyVMv1", "DummyVMv1 stopped normal");
        }
    }

    @Override
    public final void onCloseDynamicLibraryCompleted()
    {
        Log.d("DummyVMv1", "onCloseDynamicLibraryCompleted.");
        // Marks the library closed so a later normal stop skips the unlock.
        this.dynamicLibClosed = true;

        // The callback is unregistered here because a forced onStop returns before doing it.
        environment.removeCallback(this);
        Packet packet = new Packet();
        Packet.FixedHeader fixedHeader = new Packet.FixedHeader();
        fixedHeader.setType(14);

        Packet.PacketHeader header = new Packet.PacketHeader();
        header.setFixedHeader(fixedHeader);
        header.setTitle("force stop");
        header.clearInfo();
        header.resetSize();

        packet.setHeader(header);
        packet.setPayload(new byte[0]);

        ByteBuf buffer = PooledByteBufAllocator.DEFAULT.buffer(1024);
        packet.writeTo(buffer);

        // Unlike sendNotification, this notification carries the current time and a serialized
        // "force stop" packet as its content.
        DummyDAVMNotification notification = DummyDAVMNotification.newInstance();
        notification.setAppId(this.packageInfo.getApplicationId());
        notification.setMessageCode(0);
        notification.setMessageContent(ByteBufUtil.getBytes(buffer));
        notification.setMessageTime(new Date());
        notification.setMessageType(0x78);
        buffer.release(buffer.refCnt());

        try
        {
            this.sink.sender.send(notification);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void sendVmMessage(int code, byte[] data)
    {
        // Shortcut for type 0x78, the type used by all native message notifications.
        this.sendNotification(0x78, code, data);
    }

    public final void sendNotification(int type, int code, byte[] data)
    {
        DummyDAVMNotification notification = DummyDAVMNotification.newInstance();
        notification.setAppId(this.packageInfo.getApplicationId());
        notification.setMessageType(type);
        notification.setMessageCode(code);
        notification.setMessageContent(data);
        // The time is left null for these notifications.
        notification.setMessageTime(null);

        // Send failures are printed, and the notification is recycled after the attempt either
        // way.
        try
        {
            this.sink.sender.send(notification);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        notification.recycle();
    }

    public final void initEnvironment()
    {
        // A shared environment already held by MyExport is reused. Otherwise a new one is created,
        // given this bridge's callback and package info, and published back to MyExport.
        this.environment = MyExport.getEnvironment();
        if(this.environment == null)
        {
            this.environment = new DiagnosticLoader(this.context);
            this.environment.addCallback(this);
            this.environment.setPackageInfo(this.packageInfo);
            MyExport.setEnvironment(this.environment);
        }
        else
        {
            // For a shared environment, the bridge's callback is removed and then added again, and
            // the package info is reapplied.
            this.environment.removeCallback(this);
            this.environment.addCallback(this);
            this.environment.setPackageInfo(this.packageInfo);
        }
    }
}
