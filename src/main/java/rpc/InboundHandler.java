package rpc;

import com.draronex.appcore.report.ReportCacheWriter;

/**
 * Handler of the events that come up from a channel: opened, closed, and data read. Each one
 * passes the event on through the context (handleActive, handleRegistered, handleEvent).
 */
public interface InboundHandler {
    void onOpen(ReportCacheWriter ctx);

    void onClose(ReportCacheWriter ctx);

    void onRead(ReportCacheWriter ctx, Object msg);
}
