/*
 * Parses an RPC message into a per-thread request context, picks a handler from the registry and
 * runs a write, read or control action on it. A message has a scheme, RpcRequestContext.SEPARATOR,
 * then target/action with optional ?key=value&... parameters. The context object comes from
 * RpcRequestContext.THREAD_LOCAL, is attached to requestHolder for the call and is cleared before
 * dispatch returns, so handlers must not hold it afterwards. The caller sets listener before
 * dispatch so handlers can send data back.
 */
package com.draronex.diagnostic.rpc;

import android.text.TextUtils;

import app.vehicledb.VehicleDatabase;

import com.draronex.settings.ProfileManager;

import java.util.Iterator;
import java.util.Locale;

import rpc.RpcHandler;
import rpc.RpcRequestContext;
import rpc.RpcServiceRegistry;

public final class RpcDispatcher {

    /**
     * A marker with no methods; RPCSystemServiceImpl.DataSender implements it.
     */
    public interface DataCallback {
    }

    public RpcServiceRegistry registry;
    public VehicleDatabase requestHolder;
    public DataCallback listener;
    public String uri;

    /**
     * The holder is built once per dispatcher and reused on every dispatch; its connection is a
     * ProfileManager built around this dispatcher.
     */
    public RpcDispatcher(final String uri, final RpcServiceRegistry registry) {
        this.registry = registry;
        this.requestHolder = new VehicleDatabase();
        this.requestHolder.connection = new ProfileManager(this);
        this.uri = uri;
    }

    public final boolean dispatch(final String message) {
        boolean isIntercepted = false;
        RpcHandler handler = null;
        if(this.registry == null) {
            return false;
        }
        RpcRequestContext request = (RpcRequestContext) RpcRequestContext.THREAD_LOCAL.get();
        // An index of 0 means the scheme is empty, and that message is rejected the same as one
        // with no separator.
        if (TextUtils.isEmpty(message) || message.indexOf(RpcRequestContext.SEPARATOR) <= 0) {
            request = null;
        } else {
            // Example: scheme, SEPARATOR, "dev/write?len=4&raw" gives target "dev", action "write"
            // and params len=4 and raw=raw; segments after the second are ignored.
            String[] splits = message.split(RpcRequestContext.SEPARATOR);
            // A message with no second segment, or one with no "/" in it, is rejected.
            int httpModelIndex = splits.length > 1 ? splits[1].indexOf("/") : -1;
            if (httpModelIndex < 0) {
                request = null;
            } else {
                request.scheme = splits[0];
                request.params.clear();
                request.target = splits[1].substring(0, httpModelIndex);
                String contentWithParams = splits[1].substring(httpModelIndex + 1);
                int paramsIndex = contentWithParams.indexOf("?");
                // With no "?", the action is the whole rest; a leading "?" is also kept as part of
                // the action text.
                if (paramsIndex <= 0) {
                    request.action = contentWithParams;
                } else {
                    request.action = contentWithParams.substring(0, paramsIndex);
                    for (final String paramPairs : contentWithParams.substring(paramsIndex + 1).split("&")) {
                        int segIndex = paramPairs.indexOf("=");
                        if (segIndex > 0) {
                            request.params.put(paramPairs.substring(0, segIndex), paramPairs.substring(segIndex + 1));
                        } else {
                            // A key without "=" maps to itself, and so does a pair that starts
                            // with "=".
                            request.params.put(paramPairs, paramPairs);
                        }
                    }
                }
            }
        }
        if (request == null) {
            return false;
        }
        this.requestHolder.context = request;
        this.requestHolder.rootDir = message;
        RpcServiceRegistry registry = this.registry;
        // The English locale keeps case folding independent of the device's default locale.
        String target = ((RpcRequestContext) this.requestHolder.context).target.toLowerCase(Locale.ENGLISH);
        // "*" asks for any handler rather than a named one.
        if (target.equals("*")) {
            // a handler that is already open takes the request first
            Iterator<RpcHandler> iterator = registry.handlers.values().iterator();
            while (iterator.hasNext()) {
                RpcHandler handler1 = iterator.next();
                if (handler1.isOpen()) {
                    handler = handler1;
                    break;
                }
            }
            if (handler == null) {
                // otherwise the first handler that can be opened for this request
                Iterator<RpcHandler> iterator2 = registry.handlers.values().iterator();
                while (iterator2.hasNext()) {
                    RpcHandler handler2 = iterator2.next();
                    handler2.setRequest(this.requestHolder);
                    if (handler2.open()) {
                        handler = handler2;
                        break;
                    }
                }
            }
        } else {
            // The first handler whose name matches the target, ignoring case, is taken; it is not
            // opened at this point.
            Iterator<RpcHandler> iterator3 = registry.handlers.values().iterator();
            while (iterator3.hasNext()) {
                RpcHandler handler3 = iterator3.next();
                if (handler3.name.toLowerCase(Locale.ENGLISH).equals(target)) {
                    handler = handler3;
                    break;
                }
            }
        }
        if (handler != null) {
            // Any request other than control with act=close opens a closed handler before use; a
            // close request never opens one.
            if (!(((RpcRequestContext) this.requestHolder.context).action.equals("control")
                    && "close".equals(((RpcRequestContext) this.requestHolder.context).getParam("act")))) {
                if (!handler.isOpen()) {
                    handler.setRequest(this.requestHolder);
                    handler.open();
                }
            }
            boolean isClose = ((RpcRequestContext) this.requestHolder.context).action.equals("control")
                    && "close".equals(((RpcRequestContext) this.requestHolder.context).getParam("act"));
            // If the handler is still closed, only a close request reaches handleControl, and the
            // result stays false.
            if (!handler.isOpen()) {
                if (isClose) {
                    handler.handleControl(this.requestHolder);
                }
            } else {
                RpcRequestContext rpcRequestContext = (RpcRequestContext) this.requestHolder.context;
                switch (rpcRequestContext.action) {
                    case "write":
                        // The payload is always released in finally, even when the write throws,
                        // and the call counts as taken only if writeMessage returned.
                        handler.request = this.requestHolder;
                        Object odata = handler.createPayload((RpcRequestContext) this.requestHolder.context);
                        try {
                            handler.channel.writeMessage(odata);
                            isIntercepted = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            handler.releasePayload(odata);
                        }
                        break;
                    case "read":
                        // For a read, the handler decides whether the request was taken.
                        isIntercepted = handler.read(this.requestHolder);
                        break;
                    case "control":
                        // Control requests always return false, whether or not handleControl
                        // succeeds.
                        handler.handleControl(this.requestHolder);
                        break;
                    default:
                        break;
                }
            }
        }
        // Clearing the shared thread-local context leaves it empty for the next dispatch on this
        // thread and drops the holder's reference to it.
        this.requestHolder.context = null;
        request.scheme = null;
        request.target = null;
        request.action = null;
        request.params.clear();
        return isIntercepted;
    }
}
