package rpc;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The handlers of one channel, in the order added. Inbound events walk them from the first,
 * writes from the last (see ReportCacheWriter); index is the walk's position, -1 between walks.
 */
public final class HandlerPipeline {
    public final ArrayList<InboundHandler> handlers = new ArrayList<>();
    public final AtomicInteger index = new AtomicInteger(-1);

    public final void add(InboundHandler handler) {
        if (handler != null) {
            handlers.add(handler);
        }
    }

    /**
     * The next handler of an inbound walk, or null past the last one.
     */
    public final InboundHandler nextHandler() {
        int i = index.incrementAndGet();
        if (i < 0 || i >= handlers.size()) {
            return null;
        }
        return handlers.get(i);
    }

    public final void reset() {
        index.set(-1);
    }
}
