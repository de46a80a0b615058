package com.draronex.diagnostic.download;

import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;

/**
 * 下载事件监听器
 */
public interface DownloadListener {

	/**
	 * 下载进度通知
	 */
	void onProgress(DownloadTask task, DownloadNotification notification);

	/**
	 * 开始下载通知
	 */
	void onStart(DownloadTask task, DownloadNotification notification);

	/**
	 * 下载完成通知
	 */
	void onFinish(DownloadTask task, DownloadNotification notification);

}
