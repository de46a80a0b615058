/*
 * Builds a new HttpTransport for an RPC handler named "http". configure takes the method and
 * URL-decoded target from the request parameters. Defaults of GET and a fixed URL are kept for any
 * parameter left empty. Reads are not handled, and close does nothing.
 */
package transport2;

import android.text.TextUtils;

import io.netty.buffer.ByteBufAllocator;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import rpc.RpcHandler;
import rpc.RpcRequestContext;
import rpc.RpcServiceRegistry;

import app.vehicledb.VehicleDatabase;

import transport.Transport;
import transport.HttpTransport;

public final class HttpChannel extends RpcHandler {
    public String method;
    public String url;

    public HttpChannel(ByteBufAllocator byteBufAllocator, RpcServiceRegistry rpcServiceRegistry) {
        super(true, "http", byteBufAllocator, rpcServiceRegistry);
        // These defaults remain in effect until configure supplies non-empty values. Fields set by
        // an earlier configure call also persist when a later call leaves a parameter empty.
        this.method = "GET";
        this.url = "http://www.diagtool.example";
    }

    @Override
    public final void configure(VehicleDatabase message) {
        RpcRequestContext rpcContext = (RpcRequestContext) message.context;
        String param = rpcContext.getParam("url");
        String param2 = rpcContext.getParam("method");
        if (!TextUtils.isEmpty(param2)) {
            this.method = param2;
        }
        if (!TextUtils.isEmpty(param)) {
            try {
                param = URLDecoder.decode(param, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            this.url = param;
        }
    }

    @Override
    public final boolean handleRead(VehicleDatabase message) {
        return false;
    }

    @Override
    public final Transport createTransport() {
        // Each call builds a fresh transport, with both range fields set to 0 and the currently
        // configured method applied.
        HttpTransport httpTransport = new HttpTransport(this.url);
        httpTransport.rangeStart = 0;
        httpTransport.rangeEnd = 0;
        httpTransport.method = this.method;
        return httpTransport;
    }

    @Override
    public final void onClose() {
    }
}
