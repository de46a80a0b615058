/*
 * Routes diagnostic-VM commands from registered clients to one DummyChannel of NativeMessage,
 * built for the diagnostic package being run. doInvoke dispatches the run, send, ctrl and stop
 * command names to private helpers. run builds or reuses the channel, send wraps a parameter into
 * a NativeMessage, ctrl forwards a code and argument pair, and stop either interrupts or closes
 * the channel. The vm and packageInfo fields are shared state: send, ctrl and stop do nothing
 * unless both are set. A two-thread executor group made in the constructor is handed to each new
 * channel and is shut down in dispose.
 */
package com.draronex.diagnostic.davm.v1.dummy;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.Objects;

import app.pelnezo.ClientContainer;
import app.pelnezo.ClientEntry;
import app.pelnezo.DummyServiceBase;

import app.zaldalin.DummyChannel;
import app.zaldalin.DummySelfTestChannel;
import app.zaldalin.VinScanChannel;
import app.zaldalin.ZaldaLinBridge;

public class DAVMDummyServiceImpl extends DummyServiceBase {
    private static final String TAG = "DAVMDummyServiceImpl";

    /**
     * The one active channel; run replaces it, and only a stop that is not a cancel clears it.
     */
    private DummyChannel<NativeMessage> vm;

    /**
     * Package of the current run; doInvoke assigns it before calling run, and a closing stop
     * clears it together with vm.
     */
    private DiagnosticPackageInfo packageInfo;

    private Context context;
    private EventExecutorGroup executors;


    /**
     * Builds or reuses the channel for pi, attaches ce as its sink, and returns the channel's
     * startAndReport result. A null pi gives false, and so does any exception, which is printed.
     */
    private boolean run(ClientEntry ce, DiagnosticPackageInfo pi) {
        if (pi == null) return false;
        try {
            // SchemaV2 packages reuse the existing channel; with none, they get one like the rest
            if (this.vm == null || !pi.getSchema().equals("SchemaV2")) {
                // The application id picks the channel type: LXH_VINSCAN gets a VinScanChannel
                // whose logPath is the entry assembly, LXH_SELFTEST gets a DummySelfTestChannel,
                // and any other id gets a ZaldaLinBridge. A null schema or application id throws
                // here; the exception is caught below and run returns false.
                if (pi.getApplicationId().equals("LXH_VINSCAN")) {
                    VinScanChannel vinScanChannel = new VinScanChannel(context, ce.id, pi, executors);
                    this.vm = vinScanChannel;
                    vinScanChannel.logPath = pi.getEntryAssembly();
                } else if (pi.getApplicationId().equals("LXH_SELFTEST")) {
                    this.vm = new DummySelfTestChannel(context, ce.id, pi, executors);
                } else {
                    this.vm = new ZaldaLinBridge(context, ce.id, pi, executors);
                }
            }

            // Only an empty sink is filled, so a reused SchemaV2 channel keeps the client it
            // already reports to.
            if (this.vm.sink == null) this.vm.sink = ce;

            return this.vm.startAndReport();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true once the channel was interrupted or closed. It returns false when nothing is
     * loaded, when the id does not match, or when an exception is caught.
     */
    private boolean stop(String targetId, boolean cancelled) {
        boolean result = false;

        try {
            // The single-pass loop lets each check break straight to the return while result is
            // still false.
            do {
                if (this.vm == null) break;
                if (this.packageInfo == null) break;

                // Goes on only when the loaded package has no application id, so that any targetId
                // matches, or when its id equals targetId. For example, loaded LXH_SELFTEST with
                // targetId LXH_VINSCAN breaks out and returns false.
                if (!(this.packageInfo.getApplicationId() == null && targetId == null ||
                        (this.packageInfo.getApplicationId() == null ||
                                this.packageInfo.getApplicationId().equals(targetId))))
                    break;

                // A cancel calls onStop(true), raising forced for that call only, and keeps vm and
                // packageInfo so the package stays loaded. A plain stop closes the channel and
                // drops both fields, so the next run builds a new channel.
                if (cancelled) {
                    this.vm.forced = true;
                    this.vm.onStop(true);
                    this.vm.forced = false;
                } else {
                    this.vm.close();
                    this.vm = null;
                    this.packageInfo = null;
                }

                result = true;

            } while (false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Passes the code and argument to the channel's logEvent and returns its answer. An empty
     * code, or no loaded package, gives false.
     */
    private boolean ctrl(String commandCode, String commandArgs) {
        if (TextUtils.isEmpty(commandCode)) return false;
        if (this.vm == null) return false;
        if (this.packageInfo == null) return false;

        return this.vm.logEvent(commandCode, commandArgs);
    }

    /**
     * Copies the parameter's content, code and type into a message from NativeMessage.newInstance,
     * hands it to onMessage and then recycles it. A null parameter or no loaded package gives
     * false.
     */
    private boolean send(ClientEntry ce, DAVMParameter parameter) {
        boolean result = false;

        do {
            if (parameter == null) break;
            if (this.vm == null) break;
            if (this.packageInfo == null) break;


            byte[] messageBody = parameter.getMessageContent();

            NativeMessage message = NativeMessage.newInstance();
            message.setBody(messageBody);
            message.setCode((byte) parameter.getMessageCode());
            // The size is the body length cast to short, or 0 for a null body; a body longer than
            // 32767 bytes wraps to a negative size.
            message.setSize((short) ((messageBody == null) ? 0 : messageBody.length));
            message.setType((byte) parameter.getMessageType());
            message.setVersion((short) 0x100);

            this.vm.onMessage(message);
            message.recycle();

            result = true;

        } while (false);

        return result;
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return this.packageInfo;
    }

    @Override
    public void onRegistered(ClientEntry ce) {
        // Stores this service on the entry, so each registered entry refers back to the service
        // that handles it.
        ce.data = this;
    }

    @Override
    public void onUnregister(ClientEntry ce) {
        // Closes the channel only when its sessionId equals the departing entry's id; when another
        // client unregisters, the channel stays in place.
        do {
            if (this.packageInfo == null) break;
            if (this.vm == null) break;
            if (this.vm.sessionId != ce.id) break;

            // Passing the loaded package's own id always satisfies stop's id check.
            stop(this.packageInfo.getApplicationId(), false);

        } while (false);
    }

    /**
     * Dispatches on commandName and returns the helper's result; an unknown name gives false, and
     * a null name throws from requireNonNull.
     */
    @Override
    public boolean doInvoke(ClientEntry ce, String commandName, Object commandObject, String commandValue) {

        boolean result = false;

        Objects.requireNonNull(commandName);
        switch (commandName) {
            case "draronex.davm.ctrl":
                // commandObject is read as text split on commas: "A" calls ctrl("A", ""), and
                // "A,B,C" calls ctrl("A", "B") and drops C.
                String[] ctrlArgs = commandObject.toString().split(",");
                if (ctrlArgs != null && ctrlArgs.length != 0)
                    result = ctrl(ctrlArgs[0], ctrlArgs.length > 1 ? ctrlArgs[1] : "");
                break;
            case "draronex.davm.run":
                // A new package runs only when no package or channel is loaded or the current one
                // stops cleanly.
                // packageInfo is assigned before run and stays assigned even when run returns
                // false.
                if (this.packageInfo == null || this.vm == null || stop(this.packageInfo.getApplicationId(), false)) {
                    // A null commandObject leaves packageInfo null and the result false, even
                    // though any loaded package has already been closed.
                    this.packageInfo = (DiagnosticPackageInfo) commandObject;
                    result = this.packageInfo != null && run(ce, (DiagnosticPackageInfo) commandObject);
                }
                break;

            case "draronex.davm.send":
                // commandObject must be a DAVMParameter; any other type throws ClassCastException
                // out of doInvoke.
                result = send(ce, (DAVMParameter) commandObject);
                break;
            case "draronex.davm.stop":
                // Expects exactly "targetId,flag", where flag "1" cancels in place and any other
                // value closes. For example, "LXH_SELFTEST,1" interrupts a self-test package
                // without unloading it; input that splits into any other number of fields gives
                // false.
                String[] stopArgs = commandObject.toString().split(",");
                if (stopArgs != null && stopArgs.length == 2)
                    result = stop(stopArgs[0], stopArgs[1].equals("1"));
                break;

            default:
                break;
        }

        return result;
    }

    public DAVMDummyServiceImpl(Context context, ClientContainer container) {
        super(container);
        this.context = context;
        this.executors = new DefaultEventExecutorGroup(2);
    }

    /**
     * Interrupts any loaded package through a cancelling stop, which leaves vm and packageInfo
     * set. It then shuts the executor group down gracefully unless the group is already stopping
     * or stopped.
     */
    public void dispose() {
        if (this.packageInfo != null)
            stop(this.packageInfo.getApplicationId(), true);

        if (this.executors.isShutdown() == false
                && this.executors.isShuttingDown() == false
                && this.executors.isTerminated() == false)
            this.executors.shutdownGracefully();

    }
}
