/*
 * Serves the RPC "file" channel. A request's path parameter names the file, and opening the
 * channel wraps that file in a FileTransport. Because it is built with autoRead false it never
 * polls on its own: each read request pulls one chunk of the size it asks for and passes it up the
 * pipeline. Reaching the end of the file closes the channel.
 */
package transport2;

import android.text.TextUtils;
import android.util.Base64;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.io.File;

import rpc.RpcHandler;
import rpc.RpcRequestContext;
import rpc.RpcServiceRegistry;

import app.vehicledb.VehicleDatabase;

import transport.Transport;
import transport.FileTransport;
import transport.StreamTransport;

import com.draronex.appcore.report.ReportCacheWriter;

public final class FileChannel extends RpcHandler {
    public String filePath;
    public FileTransport source;

    @Override
    public final void configure(VehicleDatabase message){
        filePath = ((RpcRequestContext) message.context).getParam("path");
    }

    @Override
    public final Object createPayload(RpcRequestContext requestContext) {
        String data = requestContext.getParam("data");
        if (!TextUtils.isEmpty(data)) {
            byte[] array = Base64.decode(data, Base64.DEFAULT);
            ByteBuf buffer = allocator.buffer(array.length);
            buffer.writeBytes(array);
            return buffer;
        }
        return null;
    }

    @Override
    public final void releasePayload(Object buffer) {
        if (buffer != null) {
            ((ByteBuf) buffer).release();
        }
    }

    /**
     * The transport is made once, from the first non-empty path, and is returned again on every
     * later open, whatever path a later request gives. With no path yet, the result is null and
     * opening fails.
     */
    @Override
    public final Transport createTransport() {
        if (this.source == null && !TextUtils.isEmpty(filePath)) {
            this.source = new FileTransport();
            this.source.file = new File(this.filePath);
        }
        return this.source;
    }

    @Override
    public final void onClose() {
    }

    @Override
    public final boolean handleRead(VehicleDatabase message) {
        String param = ((RpcRequestContext) message.context).getParam("size");
        // A missing or non-numeric size leaves 0, which selects 8192 bytes; size=512 allocates
        // 512.
        int i = 0;
        try {
            i = Integer.valueOf(param);
        } catch (Exception e) {
        }
        // The chunk read goes up this channel's pipeline, like what the polling channels read.
        ReportCacheWriter channel = this.channel;
        ByteBuf buffer = allocator.buffer(i == 0 ? 8192 : i);
        int read = ((StreamTransport) this.transport).readSafely(buffer);
        if (read > 0) {
            channel.handleEvent(buffer);
        }
        // Dropping every reference the buffer still holds frees it even when a handler kept one.
        buffer.release(buffer.refCnt());
        // End of stream: drop the connection
        if (read < 0 && isStarted()) {
            stop();
        }
        // Every read request counts as taken, whether or not data came.
        return true;
    }

    public FileChannel(ByteBufAllocator byteBufAllocator, RpcServiceRegistry rpcServiceRegistry) {
        super(false, "file", byteBufAllocator, rpcServiceRegistry);
    }
}
