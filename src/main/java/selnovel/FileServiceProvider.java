/*
 * Declares an RPC service named "fs". createRegistry supplies a FileChannelPlugin, and one
 * dispatcher keyed "file" is built on the inherited registry.
 */
package selnovel;

import com.draronex.diagnostic.rpc.RpcDispatcher;

import java.util.HashMap;

import rpc.RpcServer;
import rpc.RpcService;
import rpc.RpcServiceRegistry;

public final class FileServiceProvider extends RpcService {
  public FileServiceProvider(RpcServer server) {
    super("fs");
  }

  @Override public final void registerDispatchers(
      HashMap<String, RpcDispatcher> dispatchers) {
    // The "file" key matches the channel name that FileChannelPlugin registers.
    dispatchers.put("file", new RpcDispatcher("file", registry));
  }

  @Override public final RpcServiceRegistry createRegistry() {
    return new FileChannelPlugin(this);
  }
}
