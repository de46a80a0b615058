package rpc;

/**
 * Marks an outbound handler that passes every write on unchanged.
 */
public interface ForwardingOutboundHandler extends OutboundHandler {
}
