/*
 * Serves one of two roles, chosen by the constructor. The path constructor ensures a directory
 * with a cache file inside it, which removeCacheLine edits; getInstance keeps one such writer,
 * built from the first path it is given. The pipeline constructor makes a handler context: open,
 * close and read events go to the pipeline's next handler. A write goes to a handler found from
 * the end of the pipeline, and a ByteBuf that no handler takes is written as raw bytes to the
 * RpcHandler's stream transport.
 */
package com.draronex.appcore.report;

import android.text.TextUtils;
import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

import app.archive.FileUtils;
import rpc.HandlerPipeline;
import rpc.InboundHandler;
import rpc.OutboundHandler;
import rpc.RpcHandler;
import transport.StreamTransport;
import transport.Transport;

// The fields hold either the cache directory, cache path and cache file (path constructor)
// or the pipeline, allocator and handler (pipeline constructor).
public final class ReportCacheWriter
{
    public static ReportCacheWriter instance;
    public Object pipeline;
    public Object cachePath;
    public Object cacheFile;

    public ReportCacheWriter(String path)
    {
        this.pipeline = path;
        File diagPath = new File(path);
        // Only the last directory level is created, via mkdir. "cache" is appended with or without
        // a separating slash, so /data/diag and /data/diag/ both give /data/diag/cache.
        if (!diagPath.exists())
            diagPath.mkdir();
        if (path.endsWith("/")) {
            this.cachePath = path + "cache";
        } else {
            this.cachePath = path + "/" + "cache";
        }
        File cacheFile = new File((String) this.cachePath);
        this.cacheFile = cacheFile;
        if (!cacheFile.exists()) {
            try {
                ((File) this.cacheFile).createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized ReportCacheWriter getInstance(String path)
    {
        // Later calls return the first instance, whatever path they pass.
        if (instance == null)
        {
            instance = new ReportCacheWriter(path);
        }
        return instance;
    }

    public ReportCacheWriter(RpcHandler rpcHandler, HandlerPipeline handlerPipeline, ByteBufAllocator allocator)
    {
        this.pipeline = handlerPipeline;
        this.cachePath = allocator;
        this.cacheFile = rpcHandler;
    }

    public final void writeMessage(Object message)
    {
        // Without a pipeline the message is dropped.
        if (this.pipeline == null) {
            return;
        }
        HandlerPipeline handlerPipeline = (HandlerPipeline) this.pipeline;
        InboundHandler handler = null;
        int written = -1;
        // Walk the handlers from the end until one is found
        while (handler == null)
        {
            // The pipeline's shared index counts how many handlers from the end have been tried,
            // and the loop ends with no handler once it reaches the handler count. With three
            // handlers and the index at -1, the first step gives 0 and picks handlers.get(2).
            int index = handlerPipeline.index.incrementAndGet();
            if (index >= handlerPipeline.handlers.size()) {
                break;
            }
            ArrayList<InboundHandler> handlers = handlerPipeline.handlers;
            handler = handlers.get(handlers.size() - index - 1);
        }
        // The found handler is cast to OutboundHandler, and after it takes the write the index
        // returns to -1 for the next walk.
        OutboundHandler messageHandler = (OutboundHandler) handler;
        if (messageHandler != null) {
            messageHandler.onWrite(this, message);
            ((HandlerPipeline) this.pipeline).index.set(-1);
        } else if (message instanceof ByteBuf) {
            // A ByteBuf with no handler goes straight to the RpcHandler's transport, which is cast
            // to StreamTransport.
            Transport transport = ((RpcHandler) this.cacheFile).transport;
            ByteBuf buf = (ByteBuf) message;
            StreamTransport streamTransport = (StreamTransport) transport;
            boolean open = streamTransport.isRunning();
            try {
                // written stays -1 only when an exception occurs; a transport that is not running
                // or has no output stream counts as 0 bytes.
                if (open) {
                    OutputStream outputStream = streamTransport.getOutputStream();
                    if (outputStream != null) {
                        byte[] bytes = ByteBufUtil.getBytes(buf);
                        try {
                            outputStream.write(bytes);
                            written = bytes.length;
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw e;
                        }
                    } else {
                        written = 0;
                    }
                } else {
                    written = 0;
                }
            } catch (IOException e) {
                // A failed stream write stops the transport.
                streamTransport.stopSafely();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only a failed write stops a started RpcHandler; a zero-byte result leaves it
            // running.
            if (written < 0 && ((RpcHandler) this.cacheFile).isStarted()) {
                ((RpcHandler) this.cacheFile).stop();
            }
        } else {
            // Any other message type is logged and dropped.
            Log.e("HandlerContext", "message type error,must be ByteBuf.");
        }
    }

    public final void handleRegistered()
    {
        if (this.pipeline == null) {
            return;
        }
        InboundHandler handler = ((HandlerPipeline) this.pipeline).nextHandler();
        if (handler != null)
        {
            // The next handler receives onClose, and the pipeline is then reset.
            handler.onClose(this);
            ((HandlerPipeline) this.pipeline).reset();
        }
    }

    public final void handleActive()
    {
        if (this.pipeline == null) {
            return;
        }
        InboundHandler handler = ((HandlerPipeline) this.pipeline).nextHandler();
        if (handler != null)
        {
            // The next handler receives onOpen, and the pipeline is then reset.
            handler.onOpen(this);
            ((HandlerPipeline) this.pipeline).reset();
        }
    }

    public final void handleEvent(Object event)
    {
        if (this.pipeline == null) {
            return;
        }
        InboundHandler eventHandler = ((HandlerPipeline) this.pipeline).nextHandler();
        if (eventHandler != null)
        {
            // The next handler receives the event through onRead, and the pipeline is then reset.
            eventHandler.onRead(this, event);
            ((HandlerPipeline) this.pipeline).reset();
        }
    }

    /**
     * Removes the first occurrence of target followed by CRLF, matched literally through
     * Pattern.quote, then rewrites the whole file. For example, a cache holding a\r\nb\r\n with
     * target a is left with b\r\n.
     */
    public final boolean removeCacheLine(String target) {
        String data = null;
        // Locking on the File object serializes edits among callers sharing this writer. A missing
        // file is recreated empty first.
        synchronized ((File) this.cacheFile) {
            if (!((File) cacheFile).exists()) {
                try {
                    ((File) cacheFile).createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            data = FileUtils.readFileToString((File) cacheFile,"UTF-8");
            if (TextUtils.isEmpty(data))
                data = "";
            else
                data = data.replaceFirst(Pattern.quote(target +"\r\n"), "");
            // Writes without appending and returns whatever writeString reports.
            return FileUtils.writeString((String) cachePath,data,false,"UTF-8");
        }
    }
}
