/*
 * Pass-through handler placed first in the VCI pipeline: each open, close, write and read event
 * goes unchanged to the context, the read going out through handleEvent.
 */
package app.vci2;

import com.draronex.appcore.report.ReportCacheWriter;

import rpc.ForwardingInboundHandler;
import rpc.ForwardingOutboundHandler;
import rpc.InboundHandler;
import rpc.OutboundHandler;

public final class ForwardingHandler implements InboundHandler, OutboundHandler, ForwardingInboundHandler, ForwardingOutboundHandler {
    public ForwardingHandler() {
    }

    @Override
    public void onOpen(ReportCacheWriter ctx) {
        ctx.handleActive();
    }

    @Override
    public void onClose(ReportCacheWriter ctx) {
        ctx.handleRegistered();
    }

    @Override
    public void onWrite(ReportCacheWriter ctx, Object msg) {
        ctx.writeMessage(msg);
    }

    @Override
    public void onRead(ReportCacheWriter ctx, Object msg) {
        ctx.handleEvent(msg);
    }
}
