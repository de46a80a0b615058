/*
 * Supplies the channels and handlers for the "fs" service. It puts a FileChannel, built on Netty's
 * default pooled allocator, under the name "file", and adds a fresh SelnoVelHandler to the handler
 * pipeline.
 */
package selnovel;

import io.netty.buffer.PooledByteBufAllocator;

import java.util.HashMap;

import rpc.HandlerPipeline;
import rpc.RpcHandler;
import rpc.RpcService;
import rpc.RpcServiceRegistry;
import transport2.FileChannel;

public final class FileChannelPlugin extends RpcServiceRegistry {
  public FileChannelPlugin(RpcService service) {

  }

  @Override
  public final void registerChannels(HashMap<String, RpcHandler> handlerProviders) {
    handlerProviders.put("file", new FileChannel(PooledByteBufAllocator.DEFAULT, this));
  }

  @Override public final void registerHandlers(HandlerPipeline channelPipeline) {
    // Each configured pipeline gets its own SelnoVelHandler instance.
    channelPipeline.add(new SelnoVelHandler());
  }
}
