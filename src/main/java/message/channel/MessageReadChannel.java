/*
 * Runnable that, while its service is started, takes messages from an AddressFilter and sends each
 * one through a HandlerChain that the service filled.
 */
package message.channel;

import android.util.Log;

import com.draronex.diagnostic.common.BluetoothNameFilter;

public final class MessageReadChannel<MessageType extends Recyclable> implements Runnable {

    public AbstractMessageService<MessageType> service;
    public AddressFilter holder;
    public MessageDispatcher<MessageType> dispatcher;
    public HandlerChain<MessageType> handlerChain;

    @SuppressWarnings("unchecked")
    public MessageReadChannel(AbstractMessageService service, AddressFilter holder, AbstractMessageService outputChannel) {
        this.service = service;
        this.holder = holder;

        handlerChain = new HandlerChain<>();

        // The service registers its handlers here, before the dispatcher is built around the
        // chain.
        outputChannel.registerHandlers(handlerChain);
        BluetoothNameFilter filter = this.service.holder;
        dispatcher = new MessageDispatcher<>(service, handlerChain);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void run() {
        Log.i("MessageReadChannel", "read channel start.");
        while (service.isStarted()) {
            try {
                // Each pass waits at most about 2 ms, so the loop rechecks isStarted often and
                // ends soon after the service stops.
                MessageType msg = (MessageType) holder.receive(2);
                if (null != msg) {
                    dispatcher.dispatch(msg);
                    // Recycled once dispatch returns, even if no handler ran; if dispatch throws,
                    // recycle is skipped and the loop continues after printing the error.
                    msg.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i("MessageReadChannel", "read channel end.");
    }
}
