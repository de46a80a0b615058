/*
 * Serializable message carrying the link type, queued by DataStreamStateHelper.setChannelType.
 */
package app.datastream3;

import java.io.Serializable;

public final class ChannelInfo implements Serializable {
	/**
	 * 1:bt链接
	 * 2:usb链接
	 * 3:wifi链接
	 */
	public int channelType;
}
