/*
 * Callback that receives a message together with the read context it came through.
 */
package app.zaldalin;

import message.channel.Recyclable;

public interface MessageCallback<MessageType extends Recyclable>
{
    void onMessage(ReadContext<MessageType> context, MessageType message);
}
