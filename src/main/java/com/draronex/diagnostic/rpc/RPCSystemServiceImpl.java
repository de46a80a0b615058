/*
 * Routes client calls for the RPC service to RpcDispatcher instances and sends dispatcher output
 * back to the client as Base64 notifications. doInvoke picks a method by service URL; write,
 * control, close and read all look up the RpcService for the payload in the RpcServer, get its
 * dispatcher, attach the session's DataSender as listener and dispatch. onRegistered stores a
 * DataSender in session.data and onUnregister removes it; when a session has none, the dispatcher
 * keeps the listener from its previous dispatch.
 */
package com.draronex.diagnostic.rpc;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.draronex.diagnostic.common.ClientSession;
import com.draronex.diagnostic.common.ClientSessionRegistry;
import com.draronex.diagnostic.common.HandlerFactory;
import com.draronex.diagnostic.common.ServiceClientFactory;
import com.draronex.diagnostic.common.ServiceImplBase;
import com.draronex.diagnostic.fwcom.servicedriver.rpc.RPCSystemServiceNotification;

import io.netty.buffer.ByteBuf;

import rpc.RpcServer;
import rpc.RpcService;

public class RPCSystemServiceImpl extends ServiceImplBase {
    /**
     * Service URLs matched exactly by doInvoke; any other URL fails the call.
     */
    public static final String SERVICE_API_WRITE = "draronex.rpc.write";
    public static final String SERVICE_API_CLOSE_CHANNEL = "draronex.rpc.channel.close";
    public static final String SERVICE_API_READ = "draronex.rpc.read";
    public static final String SERVICE_API_CONTROL = "draronex.rpc.control";

    private static final String TAG = "RPCSystemServiceImpl";
    private Context context;
    private String culture;
    private RpcServer rpcServer;

    /**
     * Callback bound to one client session; the dispatcher's handlers call it with a ByteBuf
     * holding response bytes.
     */
    public final class DataSender implements RpcDispatcher.DataCallback {
        public ClientSession client;

        /*
        Sends the readable bytes of the buffer to the client as Base64.
         */
        public final void sendResponse(final Object data) {
            RPCSystemServiceNotification ret;
            // Nothing is sent when the sender has no session.
            if (client == null) {
                return;
            }
            // The cast sits outside the try, so any argument other than a ByteBuf or null throws
            // ClassCastException to the caller.
            final ByteBuf buff = (ByteBuf)data;
            String result = null;
            if (buff != null) {
                try {
                    // Only the readable region is encoded, starting at arrayOffset plus
                    // readerIndex: with offset 0, readerIndex 4 and writerIndex 10, the 6 bytes
                    // from index 4 are sent. array() throws for a buffer without a backing array,
                    // and the data is then sent as null.
                    result = Base64.encodeToString(buff.array(), buff.arrayOffset() + buff.readerIndex(), buff.readableBytes(), Base64.DEFAULT);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }
            }
            try {
                // Every inherited field is set explicitly, because the pooled object may come back
                // with values from an earlier use.
                ret = RPCSystemServiceNotification.newInstance();
                ret.setBase64Data(result);
                ret.setCanceled(false);
                ret.setClientId(client.id);
                ret.setErrorCode(0);
                ret.setErrorText(null);
                ret.setHasError(false);
                ret.setServiceName("");
                // Send failures are only logged, and the client gets nothing.
                client.sender.sendNotification(ret);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public DataSender(ClientSession client) {
            this.client = client;
        }
    }

    private boolean control(ClientSession session, String payload) {
        return doRPC(session, payload);
    }

    /**
     * Both the service lookup and the dispatcher lookup use the whole payload; a miss at either
     * step returns false without dispatching.
     */
    private boolean doRPC(ClientSession session, String payload) {
        RpcDispatcher rpcDispatcher;
        RpcService registeredService = rpcServer.findService(payload);
        if (registeredService != null && (rpcDispatcher = registeredService.getDispatcher(payload)) != null) {
            //data在session#register传进来
            DataSender listenerInfo = (DataSender) session.data;
            // With no DataSender on the session, the listener set by an earlier dispatch stays in
            // place.
            if (listenerInfo != null) {
                rpcDispatcher.listener = listenerInfo;
            }
            // The result is the dispatcher's: true only for a write that did not throw or a read
            // the handler reports as taken.
            return rpcDispatcher.dispatch(payload);
        }
        return false;
    }

    /**
     * Same lookup, listener attachment and dispatch as doRPC.
     */
    private boolean read(final ClientSession session, final String payload) {
        RpcDispatcher rpcDispatcher;

        RpcService registeredService = rpcServer.findService(payload);
        if (registeredService != null && (rpcDispatcher = registeredService.getDispatcher(payload)) != null) {
            DataSender listenerInfo = (DataSender)session.data;
            if (listenerInfo != null) {
                rpcDispatcher.listener = listenerInfo;
            }
            return rpcDispatcher.dispatch(payload);
        }
        return false;
    }

    private boolean write(final ClientSession session, final String payload) {
        return doRPC(session, payload);
    }

    private boolean closeChannel(final ClientSession session, final String payload) {
        return doRPC(session, payload);
    }

    @Override
    public boolean doInvoke(final ClientSession session, final String serviceUrl, final String payload,
                            final String extra) {
        boolean success;

        Log.i(TAG, "client " + session.id + " doInvoke " + serviceUrl + " with " + payload);

        // Without a server no routing is tried.
        if(this.rpcServer == null) {
            return false;
        }
        // A switch on a null String throws NullPointerException, so serviceUrl must not be null.
        switch (serviceUrl) {
            case SERVICE_API_WRITE:
                success = this.write(session, payload);
                break;
            case SERVICE_API_CONTROL:
                success = this.control(session, payload);
                break;
            case SERVICE_API_CLOSE_CHANNEL:
                success = this.closeChannel(session, payload);
                break;
            case SERVICE_API_READ:
                // Returning here gives the same result as setting success and breaking.
                return this.read(session, payload);
            default:
                success = false;
                break;
        }
        return success;
    }

    public RPCSystemServiceImpl(final Context context, final String culture,
                                final RpcServer rpcServer, final ClientSessionRegistry clientRegistry,
                                final ServiceClientFactory serviceClientFactory,
                                final HandlerFactory handlerFactory) {
        super(clientRegistry, serviceClientFactory, handlerFactory);
        this.context = context;
        this.culture = culture;
        this.rpcServer = rpcServer;
    }

    @Override
    public void onRegistered(ClientSession session) {
        // One DataSender per session, so dispatch output goes back to the session that registered.
        session.data = new DataSender(session);
    }
    @Override
    public void onUnregister(ClientSession session) {
        // Later calls from this session leave the dispatcher's previous listener unchanged.
        session.data = null;
    }

}
