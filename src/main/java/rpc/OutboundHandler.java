package rpc;

import com.draronex.appcore.report.ReportCacheWriter;

/**
 * Handler of the data written down to a channel; it passes the data on with ctx.writeMessage.
 */
public interface OutboundHandler {
    void onWrite(ReportCacheWriter ctx, Object msg);
}
