/*
 * Turns events from the resumable downloader into task and listener calls for one URL. When CDN
 * strategies are present, it fills a DownloadLog, created in onInfo, and reports it as
 * STATE_RECORD notifications through the listener's onProgress. Success and failure both end in
 * the task's finishDownload, unless onError starts a retry through downloadUrl. Inherited fields
 * are reused in their own way: savePath holds the download URL, cancelled holds the show-progress
 * flag, retryCount holds the last percent, and totalBytes holds the time of the last report.
 */
package com.draronex.diagnostic.download;

import android.text.TextUtils;

import app.archive.DownloadCache;
import app.network.CodedException;
import app.network.DownloadCallback;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.NetworkUtils;
import com.draronex.diagnostic.fwcom.servicedriver.download.CdnStrategy;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadLog;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadState;
import appcontext.AppContextHolder;
import pinyin.ArrayUtils;
import logging.FormatLogger;

import java.net.ProtocolException;
import java.util.List;

public final class HttpDownloadCallback extends DownloadCallback {
	public HttpDownloadTask task;
	public List<CdnStrategy> cdnStrategies ;

	@Override
    public void onSuccess(String path) {

		if (!ArrayUtils.isEmpty(cdnStrategies)) {
			log.DownloadEnd = System.currentTimeMillis();
			log.ResultMsg = "";
			log.Result = 1;
			if (task.parameter.getUrls() != null && !TextUtils.isEmpty(log.DownloadUrl)) {
				String downloadUrl = log.DownloadUrl;
				String firstUrl = task.parameter.getUrls()[0];
				// isPost is true when the logged URL differs from the parameter's first URL. For
				// example, it is true when downloadUrl replaced the host with a CDN domain.
				log.isPost = !(downloadUrl != null && firstUrl != null && downloadUrl.equals(firstUrl));
			}

			// Records the domain of the first sorted strategy, whichever CDN actually served the
			// file.
			log.LastDownloadUrl = cdnStrategies.get(0).getDomain();

			log.DownloadState = DownloadState.DOWN_STATE_FINISH;
			// Downloaded size is file size minus the starting offset; a 1000-byte file resumed at
			// 400 gives 600.
			log.DownloadSize = log.FileSize - log.DownloadIndex;
			for (CdnStrategy cdnStrategie : cdnStrategies) { // 如果后台接口没有返回CDN策略，则不统计相关下载次数
				// Every strategy whose domain is a prefix of the download URL gets its finish
				// count increased.
				if (log.DownloadUrl.startsWith(cdnStrategie.getDomain())) {
					cdnStrategie.accumulateFinishCount();
				}
			}
			reportLog(log);
		}


		// The notification's MD5 is passed on, so finishDownload checks the downloaded file before
		// renaming it to the target.
		task.finishDownload(notification, notification.getUrl(), path, notification.getMd5());
	}
	@Override
	public void onError(Exception e) {

		boolean retry = false;
		String errorMsg = e.getMessage();

		if (!ArrayUtils.isEmpty(cdnStrategies)) {
			log.DownloadEnd = System.currentTimeMillis();
			log.ResultMsg = errorMsg;
			log.Result = 0;
			// A result code is recorded only for CodedException.
			if (e instanceof CodedException)
				log.ResultCode = ((CodedException)e).getCode();

			log.DownloadState = DownloadState.DOWN_STATE_FINISH;
			log.DownloadSize = log.FileSize - log.DownloadIndex;
			reportLog(log);
		}

		boolean showProgress = notification.isShowProgress();
		// savePath holds a URL here, so this name is used only in the log line.
		String fileName = DownloadCache.fileNameFromUrl(savePath);
		// 网络可用时重试：流意外结束则重试当前地址，否则切换到下一个CDN
		if (e instanceof ProtocolException && NetworkUtils.isNetworkAvailable(AppContextHolder.getContext())) {
			FormatLogger.info("%s download unexpected end of steam for %s", "AdvHttpDown", fileName);
			this.task.downloadUrl(this.task.parameter, savePath, showProgress);
			retry = true;
		} else if (!NetworkUtils.isNetworkAvailable(AppContextHolder.getContext())
				|| ArrayUtils.isEmpty(this.task.cdnStrategies)
				|| ++this.task.cdnIndex >= this.task.cdnStrategies.size()) {
			notification.setIsfinish(false);
			notification.setErrorCode(30002);
			notification.setErrorText(e.getMessage());
			notification.setHasError(true);
		} else {
			// downloadUrl rewrites the host using the newly advanced cdnIndex.
			this.task.downloadUrl(this.task.parameter, savePath, showProgress);
			retry = true;
		}

		if (!retry) {
			notification.setErrorCode(30002);
			notification.setErrorText(errorMsg);
			notification.setHasError(true);
			// A null path and MD5 with hasError set mean finishDownload skips the check and the
			// rename, and reports a failure.
			this.task.finishDownload(notification, notification.getUrl(), null, null);
		}
	}

	@Override
	public void onProgress(int percent, double speed, long totalBytes) {

		// A percent equal to the last one seen is ignored.
		if (retryCount != percent) {
			if (notification != null) {
				notification.setProgress(Math.min(100, percent));
				// Sizes are sent as percent out of 100, not bytes.
				notification.setCurrentSize(percent);
				notification.setTotalSize(100L);
				notification.setState("PROGRESS");
				// cancelled carries the isShowProgress value from downloadUrl, so plain progress
				// goes out only when progress display was requested.
				if (cancelled) {
					DownloadListener listener = task.listener;
					if (listener != null) {
						try {
							listener.onProgress(task, notification);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			// 上报记录相关的下载日志
			boolean isReport = percent % 5 == 0 ? true : false;
			if (!isReport) {
				isReport = ((System.currentTimeMillis() - this.totalBytes) > 2000);
			}

			if (!ArrayUtils.isEmpty(cdnStrategies) && isReport) {
				// The timestamp moves only when a report is actually sent.
				this.totalBytes = System.currentTimeMillis();
				log.DownloadSpeed = (long) speed;
				// The totalBytes parameter goes into the log, not the timestamp field.
				log.DownloadSize = totalBytes;
				log.DownloadEnd = System.currentTimeMillis();
				log.DownloadState = DownloadState.DOWN_STATE_UPDATE;

				reportLog(log);
			}

		}
		retryCount = percent;
	}
	public void reportLog(DownloadLog log) {
		if (!ArrayUtils.isEmpty(cdnStrategies)) {

			// The record notification uses savePath as its URL, and goes through onProgress, so it
			// reaches the session like any progress update.
			DownloadNotification notification = task.createNotification(savePath);
			notification.setState("STATE_RECORD");
			notification.setDownloadLog(log);

			// 更新下载进度
			DownloadListener listener = task.listener;
			if (listener != null) {
				try {
					listener.onProgress(task, notification);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public HttpDownloadCallback(HttpDownloadTask task, DownloadNotification notification, String savePath,boolean cancelled, List<CdnStrategy> cdnStrategies) {
		this.notification = notification;
		this.savePath = savePath;
		this.task = task;
		this.cancelled = cancelled;
		this.retryCount = 0;
		// Starting the clock at construction delays the first time-based report by 2000 ms.
		this.totalBytes = System.currentTimeMillis();
		this.cdnStrategies = cdnStrategies;

	}


	@Override
	public void onSizeChanged(long fileSize, long downloadIndex) {
		if (!ArrayUtils.isEmpty(cdnStrategies)) {
			log.FileSize = fileSize;
			// These sizes feed the DownloadSize computed in onSuccess and onError.
			log.DownloadIndex = downloadIndex;
			log.DownloadState = DownloadState.DOWN_STATE_UPDATE;
			reportLog(log);
		}
	}

	@Override
	public void onInfo(String msg) {
		if (!ArrayUtils.isEmpty(cdnStrategies)) {
			final DownloadNotification info = this.notification;
			DownloadLog log = null;
			// Log creation is serialized across all callbacks by the class-wide lock, with a 20 ms
			// sleep inside it.
			synchronized (DownloadCallback.class) {
				// 短暂休眠
				CommonUtils.sleepQuietly(20);
				log = new DownloadLog();

				log.ResCode = info.getUserState();
				log.DownloadUrl = this.savePath;
				info.getTargetPath();
			}

			// Each onInfo replaces the log that later events update, and stores msg as its file
			// path.
			this.log = log;
			this.log.FilePath = msg;

			reportLog(this.log);
		}
	}
}
