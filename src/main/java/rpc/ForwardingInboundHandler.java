package rpc;

/**
 * Marks an inbound handler that passes every event on unchanged.
 */
public interface ForwardingInboundHandler extends InboundHandler {
}
