/*
 * Polls an AddressFilter while its owning service runs. Each message received is passed to the
 * listener and then recycled.
 */
package app.vm;

import android.util.Log;

import message.channel.AbstractMessageService;
import message.channel.AddressFilter;
import message.channel.Recyclable;

public final class ReadChannelProcessor<MessageType extends Recyclable> implements Runnable
{
    public AbstractMessageService owner;

    public AddressFilter source;

    public MessageListener<MessageType> listener;

    public ReadChannelProcessor(AbstractMessageService owner, AddressFilter source,
        MessageListener<MessageType> listener)
    {
        this.owner = owner;
        this.source = source;
        this.listener = listener;
    }

    @Override
    public final void run() {
        Log.i("ProcessReadChannel", "process read channel start.");
        // The loop ends once the owner stops running; a null result from receive(2) just starts
        // the next poll.
        while (owner.isRunning()) {
            try {
                Recyclable message = (Recyclable) source.receive(2);
                if (message != null) {

                    // The listener is read once per message and must be a NativeVm, because it is
                    // cast to reach handleLegacyMessage.
                    MessageListener<MessageType> curListener = listener;

                    if (curListener != null) {
                        ((NativeVm)curListener).handleLegacyMessage(message);
                    }

                    // The message is recycled whether or not a listener handled it. Any exception
                    // in the loop is printed and polling goes on.
                    message.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i("ProcessReadChannel", "read channel end.");
    }

    // Receiver of the messages read from the channel
    public static interface MessageListener<MessageType extends Recyclable>
    {
    }
}
