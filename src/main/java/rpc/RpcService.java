package rpc;

import com.draronex.diagnostic.rpc.RpcDispatcher;

import java.util.HashMap;

/**
 * A named RPC service: the scheme of its messages. It owns one registry of channels and one
 * dispatcher per channel key; RpcServer calls init once when it registers the service.
 */
public abstract class RpcService {
    public final String name;
    public RpcServiceRegistry registry;
    public final HashMap<String, RpcDispatcher> dispatchers = new HashMap<>();

    public RpcService(String name) {
        this.name = name;
    }

    public abstract RpcServiceRegistry createRegistry();

    public abstract void registerDispatchers(HashMap<String, RpcDispatcher> dispatchers);

    public final void init() {
        if (registry == null) {
            registry = createRegistry();
            registry.registerChannels(registry.handlers);
            registerDispatchers(dispatchers);
        }
    }

    /**
     * The dispatcher for the message's target; target "*" takes any dispatcher, since they all
     * route over the same registry.
     */
    public final RpcDispatcher getDispatcher(String message) {
        String target = RpcRequestContext.targetOf(message);
        if (target == null) {
            return null;
        }
        RpcDispatcher dispatcher = dispatchers.get(target);
        if (dispatcher == null && target.equals("*") && !dispatchers.isEmpty()) {
            dispatcher = dispatchers.values().iterator().next();
        }
        return dispatcher;
    }
}
