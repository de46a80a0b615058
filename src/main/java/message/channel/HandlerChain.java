/*
 * Ordered list of message handlers plus a shared cursor that MessageDispatcher advances; -1 means
 * no handler has run yet.
 */
package message.channel;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class HandlerChain<MessageType extends Recyclable> {

    public ArrayList<MessageHandler<MessageType>> handlers = new ArrayList<>();
    public AtomicInteger index = new AtomicInteger(-1);

    public final HandlerChain addHandler(MessageHandler<MessageType> handler) {
        // Handlers equal to one already added are skipped.
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }

        return this;
    }
}
