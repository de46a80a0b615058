package transport2;

import android.text.TextUtils;
import android.util.Base64;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.io.File;

import app.rpc.RpcHandler;
import app.rpc.RpcRequestContext;
import app.rpc.RpcServiceRegistry;

import message.RpcMessage;

import transport.Transport;
import transport.FileTransport;
import transport.StreamTransport;

import com.draronex.appcore.report.ReportCacheWriter;

public final class FileChannel2 extends RpcHandler {
    public String filePath;
    public FileTransport source;

    @Override
    public final void configure(RpcMessage message){
        filePath = ((RpcRequestContext) message.payload).getParam("path");
    }

    @Override
    public final Object decodeData(RpcRequestContext requestContext) {
        String data = requestContext.getParam("data");
        if (!TextUtils.isEmpty(data)) {
            byte[] array = Base64.decode(data, 0);
            ByteBuf buffer = allocator.buffer(array.length);
            buffer.writeBytes(array);
            return buffer;
        }
        return null;
    }

    @Override
    public final void releaseData(Object buffer) {
        if (buffer != null) {
            ((ByteBuf) buffer).release();
        }
    }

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
    public final boolean handleRead(RpcMessage message) {
        String param = ((RpcRequestContext) message.payload).getParam("size");
        int i = 0;
        try {
            i = Integer.valueOf(param);
        } catch (Exception e) {
        }
        ReportCacheWriter writer = this.writer;
        ByteBuf buffer = ((ByteBufAllocator) writer.allocator).buffer(i == 0 ? 8192 : i);
        int read = ((StreamTransport) ((RpcHandler) writer.handler).transport).read(buffer);
        if (read > 0) {
            writer.write(buffer);
        }
        buffer.release(buffer.refCnt());
        // End of stream: drop the connection
        if (read < 0 && ((RpcHandler) writer.handler).isConnected()) {
            ((RpcHandler) writer.handler).disconnect();
        }
        return true;
    }

    public FileChannel2(ByteBufAllocator byteBufAllocator, RpcServiceRegistry rpcServiceRegistry) {
        super(false, "file", byteBufAllocator, rpcServiceRegistry);
    }
}
