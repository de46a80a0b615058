/*
 * Callbacks a Channel makes after it opens and after it closes.
 */
package app.vci;

public interface ChannelListener {

    abstract void onOpened(Channel channel);

    abstract void onClosed(Channel channel, ChannelSelector.ErrorInfo errorInfo);

}
