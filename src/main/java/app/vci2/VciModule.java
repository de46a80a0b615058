package app.vci2;

import com.draronex.diagnostic.rpc.RpcDispatcher;

import java.util.HashMap;

import rpc.RpcServer;
import rpc.RpcService;
import rpc.RpcServiceRegistry;

/**
 * RPC service named vci with one dispatcher per transport key.
 */
public final class VciModule extends RpcService {
    public VciModule(RpcServer server) {
        super("vci");

    }

    @Override
    public RpcServiceRegistry createFactory() {
        return new VciChannelProvider(this);
    }

    @Override
    public void registerRpcChannels(HashMap<String, RpcDispatcher> dispatchers) {
        // Each dispatcher is built from this service's context.
        dispatchers.put("tty", new RpcDispatcher("tty", this.context));
        dispatchers.put("bt", new RpcDispatcher("bt", this.context));
        dispatchers.put("http", new RpcDispatcher("http", this.context));
    }
}
