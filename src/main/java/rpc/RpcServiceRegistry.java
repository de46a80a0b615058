package rpc;

import java.util.HashMap;

/**
 * The channels of one service, by name, and the handlers that each opened channel gets.
 */
public abstract class RpcServiceRegistry {
    public final HashMap<String, RpcHandler> handlers = new HashMap<>();

    public RpcServiceRegistry() {
    }

    /**
     * Puts the service's channels into channels, keyed by the target name that requests use.
     */
    public abstract void registerChannels(HashMap<String, RpcHandler> channels);

    /**
     * Adds the handlers of a channel that is being opened.
     */
    public abstract void registerHandlers(HandlerPipeline pipeline);
}
