/*
 * Message service for NativeMessage that owns inbound and outbound queues. It builds its read
 * channel during construction from the outbound queue's callback, takes its holder from the
 * inbound queue, and points the shared AddressFilter instance at itself. Starting clears both
 * queues before submitting its jobs, and stopping queues an exit message on the holder.
 */
package message.channel;

import android.content.Context;

import com.draronex.diagnostic.common.BluetoothNameFilter;
import com.draronex.diagnostic.common.QueueBase;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.davm.NativeMessage;

import diag.handler.ConnectionStateHandler;
import diag.handler.DavmNotificationHandler;
import diag.handler.DeviceLogHandler;

import io.netty.util.concurrent.EventExecutorGroup;

public final class NativeMessageService extends AbstractMessageService<NativeMessage> {

    public QueueBase<NativeMessage> inbound;
    public QueueBase<NativeMessage> outbound;

    public NativeMessageService(Context context, long handle, DiagnosticPackageInfo pi, EventExecutorGroup executor)
    {
        super(context, pi, executor);

        this.channelId = handle;
        this.inbound = new QueueBase<>();

        this.outbound = new QueueBase<>();
        // registerHandlers runs inside this call, while the constructor has not yet finished.
        startReadChannel(outbound.getCallback());

        BluetoothNameFilter equipCallback = inbound.getFilter();
        if (null == holder)
            holder = equipCallback;

        AddressFilter af;
        // The class lock stops two services from both creating the instance; a later service
        // replaces an earlier one as its target.
        synchronized (AddressFilter.class) {
            AddressFilter existing = AddressFilter.instance;
            if (null == existing)
                AddressFilter.instance = new AddressFilter(this);
            else
                existing.target = this;
            af = AddressFilter.instance;
        }
    }

    @Override
    public final void registerHandlers(HandlerChain<NativeMessage> handlers) {
        // ConnectionStateHandler sees every message first; the later handlers run only when the
        // handler before them calls dispatch.
        handlers.addHandler(new ConnectionStateHandler())
                .addHandler(new DeviceLogHandler())
                .addHandler(new DavmNotificationHandler());
    }

    @Override
    public final void onStartChecked() {
        // Cleared before super submits the read channel and task, so nothing queued before this
        // start remains.
        inbound.clear();
        outbound.clear();
        // notify start channels
        super.onStartChecked();
    }

    @Override
    public final void sendExitMessage(boolean sender) {
        // The sender flag is ignored; the exit message is always built with 0.
        holder.addToQueue(NativeMessage.buildExitMessage(0));
    }
}
