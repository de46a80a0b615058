/*
 * Base for a message service whose start submits up to two jobs to the executor given at
 * construction: a read channel that pulls messages and passes them through a handler chain, and an
 * optional run task. Subclasses supply the handlers and the exit message, and stopping only sends
 * that exit message, carrying forceExiting. startReadChannel must be called before start, because
 * start submits only the jobs that exist at that moment.
 */
package message.channel;

import android.content.Context;

import com.draronex.diagnostic.common.BluetoothNameFilter;
import com.draronex.diagnostic.common.ClientSession;
import com.draronex.diagnostic.common.Marker;
import com.draronex.diagnostic.common.ToggleRunner;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import io.netty.util.concurrent.EventExecutorGroup;

public abstract class AbstractMessageService<MessageType extends Recyclable> extends ToggleRunner implements Marker {

    public ClientSession connection;
    public long channelId;
    public BluetoothNameFilter holder;
    public boolean forceExiting = false;
    public MessageReadChannel<MessageType> readChannel;
    public DiagnosticPackageInfo packageInfo;
    public Context context;

    public EventExecutorGroup executor;

    public ServiceTask<MessageType> task;

    public AbstractMessageService(Context context, DiagnosticPackageInfo pi, EventExecutorGroup executor) {
        super(0);
        this.context = context;
        this.packageInfo = pi;
        this.executor = executor;

        // The SchemaV1 schema gets no run task; every other schema gets a NativeRunTask, which
        // reads packageInfo from this service, so packageInfo is assigned first.
        task = pi.getSchema().equals("SchemaV1") ? null : new NativeRunTask<>(this);
    }

    public abstract void registerHandlers(HandlerChain<MessageType> handlers);

    @Override
    public void onStartChecked() {
        if (readChannel != null)
            executor.submit(readChannel);

        if (task != null)
            executor.submit(task);
    }

    @Override
    public final void onStopChecked() {
        sendExitMessage(forceExiting);
    }

    public abstract void sendExitMessage(boolean sender);

    /**
     * Creates the read channel only once; later calls keep the first channel and ignore their
     * filter argument.
     */
    public final void startReadChannel(AddressFilter filter) {
        if (null == readChannel)
            readChannel = new MessageReadChannel<>(this, filter, this);
    }

    public boolean handleCommand(String cmd, String args) {
        return false;
    }
}
