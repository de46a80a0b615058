/*
 * A `Runnable` that, while its channel is started, polls the `AddressFilter` with `receive(1)`. It
 * dispatches each non-null message to a handler chosen from the chain's cursor, then recycles the
 * message. The constructor lets the registrar fill the chain before the `ReadContext` wraps it.
 */
package app.zaldalin;

import android.util.Log;

import message.channel.AddressFilter;
import message.channel.Recyclable;

public final class MessageReader<MessageType extends Recyclable> implements Runnable {
    public DummyChannel channel;
    public AddressFilter source;
    public HandlerChain<MessageType> handlerChain;
    public ReadContext<MessageType> readContext;

    public MessageReader(
            DummyChannel channel,
            AddressFilter source,
            DummyChannel registrar
    ) {
        this.channel = channel;
        this.source = source;
        this.handlerChain = new HandlerChain<>();
        // In `DummySelfTestChannel` the registrar is the channel itself, so `registerHandlers`
        // runs while that subclass's constructor is still executing.
        registrar.registerHandlers(handlerChain);
        this.readContext = new ReadContext<>(channel, handlerChain);
    }

    @Override
    public final void run() {
        Log.i("DummyMessageReadChannel", "read channel start.");
        while (channel.isStarted()) {
            try {
                // A null result loops back to the `isStarted()` check, so stopping the channel
                // ends the loop once `receive` returns.
                final Recyclable message = (Recyclable) source.receive(1);
                if (message == null) {
                    continue;
                }
                //region   ****** 开始执行处理器运行链 ******

                final HandlerChain chain = readContext.handlerChain;
                // The cursor starts at -1, so incrementing it yields 0 and the first handler. The
                // finally block resets it to -1 even if the handler throws, so the next message
                // starts at index 0 again. With an empty chain, 0 >= 0 selects null, and the
                // message is only recycled.
                final int handlerIndex = chain.nextIndex.incrementAndGet();
                MessageCallback handler = handlerIndex >= chain.handlers.size()
                                          ? null
                                          : (MessageCallback) chain.handlers.get(handlerIndex);
                if (handler != null) {
                    try {
                        handler.onMessage(readContext, message);
                    } finally {
                        readContext.handlerChain.nextIndex.set(-1);
                    }
                }

                //endregion   ****** 开始执行处理器运行链 ******

                // 引用释放
                message.recycle();
            } catch (Exception e) {
                // An exception thrown before `recycle()` skips recycling that message; it is
                // logged and the loop continues.
                e.printStackTrace();
            }
        }
        Log.i("DummyMessageReadChannel", "read channel end.");
    }
}
