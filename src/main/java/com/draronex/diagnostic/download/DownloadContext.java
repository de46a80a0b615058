/*
 * Holds one client's queue of download parameters together with the client session whose sender
 * carries that client's notifications.
 */
package com.draronex.diagnostic.download;

import com.draronex.diagnostic.common.ClientSession;
import com.draronex.diagnostic.common.QueueBase;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

/**
 * 下载上下文
 */
public final class DownloadContext extends QueueBase<DownloadParameter> {

	public ClientSession	source;
	
	
	public DownloadContext(ClientSession source) {

		this.source = source;
	}

	
}
