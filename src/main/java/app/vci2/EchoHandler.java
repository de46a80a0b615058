/*
 * Last handler in the VCI pipeline: it logs each event, passes open, close and write on through
 * the context, and hands every read message to the channel's dispatcher as a response.
 */
package app.vci2;

import android.util.Log;

import com.draronex.appcore.report.ReportCacheWriter;
import com.draronex.diagnostic.rpc.RPCSystemServiceImpl;
import com.draronex.diagnostic.rpc.RpcDispatcher;
import com.draronex.settings.ProfileManager;

import app.vehicledb.VehicleDatabase;

import rpc.InboundHandler;
import rpc.OutboundHandler;
import rpc.RpcHandler;

public final class EchoHandler implements InboundHandler, OutboundHandler {
    public EchoHandler() {
    }

    @Override
    public void onOpen(ReportCacheWriter ctx) {
        Log.i("VCIEchoHandler", "channel opened.");
        ctx.handleActive();
    }

    @Override
    public void onClose(ReportCacheWriter ctx) {
        Log.i("VCIEchoHandler", "channel closed.");
        ctx.handleRegistered();
    }

    @Override
    public void onWrite(ReportCacheWriter ctx, Object msg) {
        Log.i("VCIEchoHandler", "write a message");
        ctx.writeMessage(msg);
    }

    @Override
    public void onRead(ReportCacheWriter ctx, Object msg) {
        Log.i("VCIEchoHandler", "read a message");
        // The dispatcher is reached through the handler's request: its connection holds the
        // dispatcher (see RpcDispatcher); these casts throw if either has another type.
        RpcDispatcher dispatcher = (RpcDispatcher) ((ProfileManager) ((VehicleDatabase) ((RpcHandler) ctx.cacheFile).request).connection).context;
        // With no dispatcher or no listener, the read message is dropped.
        if (dispatcher != null) {
            RpcDispatcher.DataCallback listener = dispatcher.listener;
            if (listener != null) {
                // A listener that is not a DataSender fails the cast inside the try, so that error
                // is only printed like a failed send.
                try {
                    ((RPCSystemServiceImpl.DataSender) listener).sendResponse(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
