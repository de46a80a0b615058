package rpc;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.vehicledb.VehicleDatabase;

import com.draronex.appcore.report.ReportCacheWriter;
import com.draronex.diagnostic.common.ToggleRunner;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import transport.StreamTransport;
import transport.Transport;

/**
 * One named RPC channel (tty, bt, http, file). RpcDispatcher hands it a request (a VehicleDatabase
 * whose context is the RpcRequestContext), opens it, and routes write, read and control actions to
 * it. Opening creates the transport and a pipeline of handlers with its context (channel); a
 * channel built with autoRead polls the transport on its own thread and passes each chunk read up
 * the pipeline, the others read only when a read request comes (handleRead).
 */
public abstract class RpcHandler extends ToggleRunner {
    private static final String TAG = "RpcHandler";

    public final boolean autoRead;
    public final String name;
    public final ByteBufAllocator allocator;
    public final RpcServiceRegistry registry;
    public VehicleDatabase request;
    public Transport transport;
    public ReportCacheWriter channel;
    public Thread reader;

    public RpcHandler(boolean autoRead, String name, ByteBufAllocator allocator, RpcServiceRegistry registry) {
        super(1);
        this.autoRead = autoRead;
        this.name = name;
        this.allocator = allocator;
        this.registry = registry;
    }

    /** Reads the channel's settings from a request; runs before each open. */
    public abstract void configure(VehicleDatabase request);

    /** The transport for the current settings, or null when they don't allow one. */
    public abstract Transport createTransport();

    /** Handles a read action; true when the request was taken. */
    public abstract boolean handleRead(VehicleDatabase request);

    /** Called after the channel has closed. */
    public abstract void onClose();

    public final void setRequest(VehicleDatabase request) {
        this.request = request;
        configure(request);
    }

    public final boolean isOpen() {
        return isRunning();
    }

    public final boolean open() {
        return startAndReport();
    }

    public final boolean read(VehicleDatabase request) {
        this.request = request;
        return handleRead(request);
    }

    /**
     * control?act=close closes an open channel.
     */
    public void handleControl(VehicleDatabase request) {
        this.request = request;
        RpcRequestContext context = request == null ? null : (RpcRequestContext) request.context;
        if (context != null && "close".equals(context.getParam("act")) && isOpen()) {
            stop();
        }
    }

    /**
     * The data of a write request: its Base64 "data" parameter in a buffer, or null.
     */
    public Object createPayload(RpcRequestContext requestContext) {
        String data = requestContext.getParam("data");
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        ByteBuf buffer = allocator.buffer(bytes.length);
        buffer.writeBytes(bytes);
        return buffer;
    }

    public void releasePayload(Object payload) {
        if (payload instanceof ByteBuf && ((ByteBuf) payload).refCnt() > 0) {
            ((ByteBuf) payload).release();
        }
    }

    @Override
    public void onStartChecked() throws Exception {
        Transport created = createTransport();
        if (created == null) {
            throw new IllegalStateException(name + ": no transport for this request");
        }
        if (created instanceof ToggleRunner) {
            ToggleRunner runner = (ToggleRunner) created;
            // A transport that fails to connect may stop itself instead of throwing.
            if (!runner.tryStart() || !runner.isRunning()) {
                throw new IllegalStateException(name + ": transport did not open");
            }
        }
        transport = created;
        HandlerPipeline pipeline = new HandlerPipeline();
        registry.registerHandlers(pipeline);
        channel = new ReportCacheWriter(this, pipeline, allocator);
        channel.handleActive();
        if (autoRead) {
            reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop(created);
                }
            }, "rpc-" + name);
            reader.start();
        }
    }

    @Override
    public void onStopChecked() {
        ReportCacheWriter context = channel;
        if (context != null) {
            context.handleRegistered();
        }
        Transport current = transport;
        if (current instanceof ToggleRunner) {
            ((ToggleRunner) current).stopSafely();
        }
        Thread thread = reader;
        reader = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        onClose();
    }

    /**
     * Passes what the transport has up the pipeline until the channel closes; the end of the
     * stream or a read failure closes the channel.
     */
    private void readLoop(Transport source) {
        while (isRunning() && transport == source) {
            ByteBuf buffer = allocator.buffer(4096);
            int read;
            try {
                read = source instanceof StreamTransport ? ((StreamTransport) source).readSafely(buffer) : -1;
                if (read > 0 && channel != null) {
                    channel.handleEvent(buffer);
                }
            } catch (Exception e) {
                Log.e(TAG, name + ": read failed", e);
                read = -1;
            } finally {
                if (buffer.refCnt() > 0) {
                    buffer.release();
                }
            }
            if (read < 0) {
                if (isRunning()) {
                    stop();
                }
                break;
            }
            if (read == 0) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
