/*
 * Service client bound to the RPC service action. Each notification string is parsed from JSON
 * into an RPCSystemServiceNotification with fastjson, through the shared PARSER converter handed
 * to ServiceClientBase.
 */
package rpc;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.common.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.rpc.RPCSystemServiceNotification;

import service.client.ServiceClientBase;
import service.client.ServiceClientListener;
import service.client.ResultConverter;

/**
 * Service client
 */
public final class RpcServiceClient extends ServiceClientBase<String, RPCSystemServiceNotification> {
    /**
     * Holds no state, so one static instance serves every client.
     */
    public final static ResultConverter PARSER = new ResultConverter() {
        @Override
        public final ServiceInvokeNotification convertFromJSON(String value) {
            return JSON.parseObject(value, RPCSystemServiceNotification.class);
        }
    };

    public RpcServiceClient(Context context, ServiceClientListener listener) {
        super(context, "draronex.service.action.RPC", listener, PARSER);
        setName("RPCServiceClient");
    }
}
