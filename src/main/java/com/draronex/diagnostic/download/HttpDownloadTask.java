/*
 * Downloads each URL of a parameter over HTTP. execute walks the URLs in order, and after the loop
 * clears its per-run fields and returns the object to the pool. For each URL, downloadUrl first
 * accepts an existing final or .tmp file whose MD5 matches. Otherwise it takes limits and a host
 * from the current CDN strategy and hands a .tmp download to ResumingDownloader with an
 * HttpDownloadCallback. finishDownload settles cancellation, verifies the MD5 and renames the
 * file, counts the outcome and calls the listener's onFinish.
 */
package com.draronex.diagnostic.download;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import app.archive.DownloadCache;
import app.archive.FileUtils;
import app.network.DownloadCallback;
import app.network.ResumingDownloader;
import pinyin.ArrayUtils;
import logging.FormatLogger;

import io.netty.util.Recycler;
import io.netty.util.internal.StringUtil;

import java.io.Closeable;
import java.io.File;

public final class HttpDownloadTask extends DownloadTask {

	public Recycler.Handle<HttpDownloadTask> handle;

	public static final Recycler RECYCLER = new Recycler() {

		@Override
		public Object newObject(Handle handle) {

			return new HttpDownloadTask(handle);
		}
	};

	public HttpDownloadTask() {
		cdnIndex = 0;
		cdnStrategies = null;
	}

	/**
	 * Instances created by the pool keep their handle, so execute can return them to it.
	 */
	public HttpDownloadTask(Recycler.Handle<HttpDownloadTask> handle) {
		this.handle = handle;
		cdnIndex = 0;
		cdnStrategies = null;
	}


	@Override
	public void execute() {
		for (String url : parameter.getUrls())
		{
			// Cancellation is checked between URLs only; it stops the URLs not yet started.
			if (canceled)
				break;

			downloadUrl(this.parameter, url, parameter.isShowProgress());
		}

		// Per-run state is cleared before recycling so a reused instance carries no parameter,
		// listener or CDN position from the previous run. Nothing may touch this object after
		// recycle.
		canceled = false;
		parameter = null;
		// cancelUrl and the outcome counters are not reset here.
		listener = null;
		buffer = null;
		cdnIndex = 0;
		cdnStrategies = null;
		handle.recycle(this);
	}

	public void downloadUrl(DownloadParameter parameter, String url, boolean isShowProgress) {
		FormatLogger.info("%s download url: %s", "AdvHttpDown", url);

		DownloadNotification notification = createNotification(url);
		notification.setPartialUpdate(parameter.isPartialUpdate());
		notification.setOriginVersion(parameter.getOriginVersion());
		notification.setDestVersion(parameter.getDestVersion());
		notification.setShowProgress(parameter.isShowProgress());
		
		
		// The first ".ZIP" becomes ".zip", so "PKG.ZIP" is stored as "PKG.zip".
		String fileName = DownloadCache.fileNameFromUrl(url).replaceFirst(".ZIP", ".zip");
		String localPath = this.parameter.getTargetDir() + "/" + fileName;
		notification.setTargetPath(localPath);
		notification.setMd5(parameter.fetchMD5());

		File file = new File(localPath);
		String md5 = parameter.fetchMD5();

		String tmpFile = notification.getTargetPath() + ".tmp";
		File tFile = new File(tmpFile);

		String filePath = "";

		// The final file is tried first, then the .tmp; either one counts only if its MD5 matches.
		if (file.exists()) {
			if (FileUtils.checkMd5(file, md5)) {
				filePath = file.getPath();
			}
		}

		if (filePath.isEmpty()) {
			if (tFile.exists()) {
				if (FileUtils.checkMd5(tFile, md5)) {
					filePath = tFile.getPath();
				}
			}
		}
		if (!filePath.isEmpty()) {
			FormatLogger.info("%s download completed, file exists...", "AdvHttpDown");
			// A valid existing file finishes the URL without onStart. The null MD5 skips
			// rechecking, and a .tmp match is renamed to the target.
			finishDownload(notification, url, filePath, null);
			return;
		}

		if (this.listener != null) {
				try {
					this.listener.onStart(this, notification);
				} catch (Exception e) {
					e.printStackTrace();
				}	
		}

		boolean res = true;

		// An existing .tmp is left as it is; only a missing one is created.
		if (!tFile.exists()) {
			res = FileUtils.createFile(tFile);
		}

		// If the file cannot be created, the URL finishes with error 30000 and no path.
		if (!res) {
			notification.setErrorCode(30000);
			notification.setErrorText("Can not create local file." );
			notification.setHasError(true);
			
			finishDownload(notification, notification.getUrl(), null, null);
			return;
		}

		int retryCount;
		int bufferSize;
		int deletePath;
		// 根据CDN策略设置下载参数

		if (null == strategy || ArrayUtils.isEmpty(strategy.getCdnStrategyList())) {
			retryCount = 5;
			bufferSize = 2048;
			deletePath = 1000;
		} else {
			// The sorted list is kept for the current run. The index is clamped to the last
			// entry, so an advanced cdnIndex never overruns the list.
			if (cdnStrategies == null) {
				// The list is sorted once per run and reused on CDN retries until execute clears
				// it.
				cdnStrategies = strategy.sortCdnStrategies();
			}

			int index = Math.min(cdnStrategies.size() - 1, cdnIndex);
			bufferSize = cdnStrategies.get(index).getPacketSizeLimit();
			// Each scheme-and-host prefix is replaced by the strategy's domain, and the path
			// stays, so the download goes to the chosen CDN.
			url = url.replaceAll("https?://[^/]+", cdnStrategies.get(index).getDomain());
			retryCount = cdnStrategies.get(index).getRetriesNumLimit();
			// The interval is multiplied by 1000; an interval of 3 gives 3000.
			deletePath = 1000 * cdnStrategies.get(index).getRetriesInterval();
		}
		FormatLogger.info("%s download url: %s", "AdvHttpDown", url);
		// The rewritten url becomes the callback's savePath, and isShowProgress becomes its
		// cancelled flag.
		DownloadCallback callback = new HttpDownloadCallback(this, notification, url, isShowProgress,cdnStrategies);
		final app.network.DownloadTask task = new app.network.DownloadTask();
		task.url = url;
		// Data goes to the .tmp path; finishDownload moves it to the target only on a clean
		// result.
		task.localPath = tmpFile;
		task.retryCount = retryCount;
		task.bufferSize = bufferSize;
		task.deletePath = deletePath;
		callback.taskInfo = task;
		ResumingDownloader.Holder.INSTANCE.downloadFile(callback);
	}

	public void finishDownload(DownloadNotification notification, String url, String localPath, String md5) {
		// A cancel with no cancelUrl cancels every URL. With one set, only the matching URL counts
		// as canceled. For example, when cancelUrl is "u1", "u1" is canceled and "u2" is not.
		boolean canceled = (StringUtil.isNullOrEmpty(cancelUrl) && this.canceled);
		if (!StringUtil.isNullOrEmpty(url) && this.canceled && url.equals(cancelUrl)) {
			canceled = true;
		}
		notification.setCanceled(canceled);
		
		boolean MD5flag = true;
		// MD5 is checked only for an uncancelled, error-free finish that has an MD5. On a mismatch
		// the file is deleted and error 30004 is set.
		if (!notification.isCanceled() && !notification.isHasError() && !TextUtils.isEmpty(md5)) {
			boolean temp = FileUtils.checkMd5(new File(localPath), md5);
			if (!temp) {
				notification.setErrorCode(30004);
				notification.setErrorText( "MD5 error");
				notification.setHasError(true);
				
				FileUtils.deleteFile(localPath);
				Log.e("AdvHttpDown", "check file :" + new File(localPath).getName() + " md5 error!!!!");
				MD5flag = false;
			}
		}

		if (!notification.isCanceled() && (!notification.isHasError()) && MD5flag) {
			FileUtils.renameFile(localPath, notification.getTargetPath());
		}
		
		notification.setState("END");
		// Double quotes in the error text become single quotes.
		if (!TextUtils.isEmpty(notification.getErrorText()) && notification.getErrorText().contains("\"")) {
			notification.setErrorText(notification.getErrorText().replaceAll("\"", "'"));
		}
		
		if (this.listener != null) {
			try {
				// Exactly one counter grows per finished URL: failure first, then cancel, then
				// success.
				if (notification.isHasError()) 
				{
					this.failedCount ++;
				}
				else if(notification.isCanceled())
				{
					this.canceledCount ++;	
				}
				else 
				{
					this.successCount ++;
				}
				// The scheduler's onFinish removes the running entry and schedules the next
				// request.
				this.listener.onFinish(this, notification);
				// With three URLs, the counters reset right after the third finish.
				if (parameter.getUrls().length <= (this.failedCount + this.canceledCount + this.successCount)) {
					this.successCount = 0;
					this.failedCount = 0;
					this.canceledCount = 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Closeable[] closeables = new Closeable[] {null, null, null};
		for (Closeable closeable : closeables) {
			CommonUtils.closeQuietly(closeable);
		}
	}

}
