/*
 * Receives each message with the dispatcher, so it can pass it on.
 */
package message.channel;

public interface MessageHandler<MessageType extends Recyclable> {

    void handle(MessageDispatcher<MessageType> dispatcher, MessageType message);
}
