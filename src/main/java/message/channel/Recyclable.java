/*
 * Messages implement recycle; the read channel calls it after dispatching each message.
 */
package message.channel;

public interface Recyclable {

    void recycle();
}
