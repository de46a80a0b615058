/*
 * Sets up the VCI transport: three channels keyed "tty", "bt" and "http" that share the default
 * pooled buffer allocator and this registry, and a handler pipeline.
 */
package app.vci2;

import transport2.BluetoothChannel;
import transport2.HttpChannel;
import transport2.SerialChannel;

import io.netty.buffer.PooledByteBufAllocator;

import java.util.HashMap;

import rpc.HandlerPipeline;
import rpc.RpcHandler;
import rpc.RpcService;
import rpc.RpcServiceRegistry;

public final class VciChannelProvider extends RpcServiceRegistry {
    public VciChannelProvider(RpcService service) {
        super();
    }

    @Override
    public void registerChannels(HashMap<String, RpcHandler> channels) {
        PooledByteBufAllocator allocator = PooledByteBufAllocator.DEFAULT;
        channels.put("tty", new SerialChannel(allocator, this));
        channels.put("bt", new BluetoothChannel(allocator, this));
        channels.put("http", new HttpChannel(allocator, this));
    }

    @Override
    public void registerHandlers(HandlerPipeline pipeline) {
        // Order matters: the forwarding handler is added before the echo handler that ends the
        // chain.
        pipeline.add(new ForwardingHandler());
        pipeline.add(new EchoHandler());
    }
}
