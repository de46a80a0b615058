/*
 * Pairs a channel with its handler chain, so a handler receives both through the single object
 * `MessageReader` passes in.
 */
package app.zaldalin;

import message.channel.Recyclable;

public final class ReadContext<MessageType extends Recyclable> {
    public DummyChannel<MessageType> channel;
    public HandlerChain handlerChain;

    public ReadContext(DummyChannel<MessageType> channel, HandlerChain handlerChain) {
        this.channel = channel;
        this.handlerChain = handlerChain;
    }
}
