/*
 * RPC service named "vci" whose registry is a VciChannelProvider and which registers one
 * dispatcher per transport.
 */
package app.vci2;

import com.draronex.diagnostic.rpc.RpcDispatcher;

import java.util.HashMap;

import rpc.RpcServer;
import rpc.RpcService;
import rpc.RpcServiceRegistry;

public final class VciModule extends RpcService {
    public VciModule(RpcServer server) {
        super("vci");

    }

    @Override
    public RpcServiceRegistry createRegistry() {
        return new VciChannelProvider(this);
    }

    @Override
    public void registerDispatchers(HashMap<String, RpcDispatcher> dispatchers) {
        // Each dispatcher routes over this service's registry.
        dispatchers.put("tty", new RpcDispatcher("tty", this.registry));
        // Keys match the channel names VciChannelProvider registers, pairing each dispatcher with
        // its channel.
        dispatchers.put("bt", new RpcDispatcher("bt", this.registry));
        dispatchers.put("http", new RpcDispatcher("http", this.registry));
    }
}
