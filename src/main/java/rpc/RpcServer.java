package rpc;

import java.util.HashMap;

import app.vci2.VciModule;
import selnovel.FileServiceProvider;

/**
 * Holds the RPC services by name: "vci" (serial, Bluetooth and HTTP channels) and "fs" (file
 * channel). A message goes to the service named by its scheme.
 */
public final class RpcServer {
    public final HashMap<String, RpcService> services = new HashMap<>();

    public RpcServer() {
        register(new VciModule(this));
        register(new FileServiceProvider(this));
    }

    public final synchronized void register(RpcService service) {
        service.init();
        services.put(service.name, service);
    }

    public final synchronized RpcService findService(String message) {
        String scheme = RpcRequestContext.schemeOf(message);
        return scheme == null ? null : services.get(scheme);
    }
}
