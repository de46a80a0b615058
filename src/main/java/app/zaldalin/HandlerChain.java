/*
 * A list of message handlers with duplicates excluded, plus a cursor. `MessageReader` increments
 * `nextIndex` to choose a handler and then resets it to -1.
 */
package app.zaldalin;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import message.channel.Recyclable;

public final class HandlerChain<MessageType extends Recyclable> {
    public ArrayList<MessageCallback<MessageType>> handlers = new ArrayList<>();
    public AtomicInteger nextIndex = new AtomicInteger(-1);

    public final HandlerChain addHandler(MessageCallback<MessageType> handler) {
        // The membership test uses `equals`, so adding an equal handler again leaves only one
        // entry.
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
        return this;
    }
}
