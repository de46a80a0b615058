/*
 * Forms the base of a runnable download job. The scheduler fills its public fields, and run()
 * calls execute() with exceptions printed and swallowed. Subclasses report each URL's outcome to
 * the listener. Cancellation uses two fields: a canceled flag and an optional cancelUrl.
 */
package com.draronex.diagnostic.download;

import com.draronex.diagnostic.fwcom.servicedriver.download.CdnStrategy;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.download.Strategy;

import java.util.List;

/**
 * 下载任务
 */
public abstract class DownloadTask implements Runnable {

	public DownloadParameter				parameter;
	public DownloadListener				listener;
	
	public byte[]							buffer;
	
	public String							url;					// 下载URL
	public volatile boolean							canceled;
	/**
	 * Position in the sorted CDN list; the HTTP callback advances it to try the next CDN after a
	 * failure.
	 */
	public int cdnIndex = 0;
	public List<CdnStrategy> cdnStrategies = null;

	public Strategy strategy;
	
	public volatile String cancelUrl;
	public volatile int failedCount;
	/**
	 * The three counters count finished URLs by outcome, and are reset once they add up to the
	 * number of URLs in the parameter.
	 */
	public volatile int canceledCount;
	public volatile int successCount;

	/**
	 * 按照下载地址创建一个下载通知
	 * 
	 * @param url	 - 下载地址
	 * @return 下载通知对象
	 */
	public final DownloadNotification createNotification(String url) {

		// 构造通知对象
		DownloadNotification notification = new DownloadNotification();
		// Starts as a clean START notification with no error and zero sizes; parameter must
		// already be set.
		notification.setUrl(url);
		notification.setCanceled(false);
		notification.setErrorCode(0);
		notification.setErrorText(null);
		notification.setHasError(false);
		notification.setServiceName(parameter.getServiceName());
		notification.setTotalSize(0L);
		notification.setCurrentSize(0L);
		notification.setProgress(0);
		notification.setUserState(parameter.getUserState());
		notification.setState("START");
		return notification;
	}

	@Override
	public final void run() {

		try {
			// Exceptions stop here, so a failing download does not propagate out of the executor
			// thread.
			this.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 下载任务入口
	 */
	public abstract void execute();

	public final void cancel(String url) {
		// Repeating a cancel for the same URL while already canceled does nothing. Otherwise the
		// flag is set and cancelUrl is replaced. A null url leaves no cancelUrl, which
		// finishDownload treats as cancelling every URL.
		if (canceled && url != null && url.equals(cancelUrl))
			return;

		try {
			this.canceled = true;
			cancelUrl = url;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
