/*
 * Runs a message down a HandlerChain one handler at a time, using the chain's shared cursor.
 */
package message.channel;

public final class MessageDispatcher<MessageType extends Recyclable> {

    public AbstractMessageService<MessageType> channel;
    public HandlerChain handlers;

    @SuppressWarnings("unchecked")
    public final void dispatch(MessageType message) {
        HandlerChain chain = handlers;
        // advance to the next handler of the chain
        int next = chain.index.incrementAndGet();
        MessageHandler<MessageType> handler = next >= chain.handlers.size() ? null : (MessageHandler<MessageType>) chain.handlers.get(next);
        if (handler != null) {
            try {
                handler.handle(this, message);
            } finally {
                // Reset even on exception, so the next message starts at the first handler.
                handlers.index.set(-1);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public MessageDispatcher(AbstractMessageService channel, HandlerChain handlers) {
        this.channel = channel;
        this.handlers = handlers;
    }
}
