/*
 * Runs one download scheduler per client. Each handler message takes at most one queued parameter
 * from the client's DownloadContext and drops it if its first URL is already running. Otherwise it
 * builds a task for that URL and submits it to a three-thread executor, which is created on first
 * use. Task callbacks come back on download threads. They stamp the client id on each notification
 * and send it through the context's session. onFinish also removes the URL from runningTasks and
 * posts a new message, so finishing one download pulls the next parameter from the queue.
 */
package com.draronex.diagnostic.download;

import android.content.Context;
import android.os.Message;

import com.draronex.diagnostic.common.Marker;
import com.draronex.diagnostic.common.WorkerMachine;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.download.Strategy;

import logging.FormatLogger;
import tasks.DownloadTaskFactory;

import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 每个客户端绑定一个下载调度器
 */
public final class DownloadScheduler extends WorkerMachine implements Marker, DownloadListener {

	// Cpu个数
	public static final int					CPU_COUNT						= Runtime.getRuntime().availableProcessors();
	// Executor 核心线程数量
	public static final int					CORE_POOL_SIZE					= Math.max(2, Math.min(DownloadScheduler.CPU_COUNT - 1, 4));
	// Executor 最大线程数量
	public static final int					MAX_POOL_SIZE					= DownloadScheduler.CPU_COUNT * 2 + 1;

	/**
	 * Guards the membership test and the updates on runningTasks, which the worker thread and the
	 * download threads both touch.
	 */
	public Object							lock;

	/**
	 * Keyed by the first URL of each parameter; an entry is added before submission and removed in
	 * onFinish.
	 */
	public ConcurrentHashMap<String, DownloadTask>	runningTasks;
	
	public long							clientId;

	public DefaultEventExecutorGroup		executor;
	
	/**
	 * 下载上下文
	 */
	public DownloadContext					context;
	
	/**
	 * Shared by every task this scheduler submits, and replaced only through processMessage.
	 */
	public Strategy					strategy;

	/**
	 * startAndReport runs last, after every field that processMessage and the callbacks read has
	 * been set.
	 */
	public DownloadScheduler(Context appContext, DownloadContext moblie, long clientId) {
		super("DownloadSchr$1");
		this.clientId = clientId;
		this.context = moblie;
		this.runningTasks = new ConcurrentHashMap<>();
		this.lock = new Object();
		this.startAndReport();
	}

	
	@Override
	public void onProgress(DownloadTask task, DownloadNotification notification) {
		// Progress and record notifications are not synchronized with runningTasks; they only
		// carry the client id and are forwarded.
		notification.setClientId(this.clientId);
		this.context.source.sender.send(notification);
	}


	@Override
	public void onStart(DownloadTask task, DownloadNotification notification) {
		notification.setClientId(this.clientId);
		this.context.source.sender.send(notification);
	}


	@Override
	public void onFinish(DownloadTask task, DownloadNotification notification) {
		notification.setClientId(this.clientId);
		// The URL is removed before scheduleNext, so the next message can accept a new request for
		// the same URL.
		synchronized (lock) {
			runningTasks.remove(task.url);
		}
		this.context.source.sender.send(notification);

		FormatLogger.info("%s can schedule next download task.", "DownloadScheduler");
		// Each finished URL posts one message, and each message takes at most one parameter from
		// the queue.
		scheduleNext();
	}
	
	/**
	 * Stops the worker thread and the download threads. Running tasks are not cancelled here.
	 */
	public void shutdown() {
		// Clearing the field means a later processMessage would build a new executor group instead
		// of using the stopped one.
		stop();
		DefaultEventExecutorGroup current = this.executor;
		if (current != null) {
			current.shutdownGracefully();
			this.executor = null;
		}
	}

	public void scheduleNext() {

		try {
			// processMessage does not inspect the message, so any code would trigger a poll. An
			// exception while posting is printed and swallowed, and then nothing is scheduled for
			// this finish.
			this.getHandler().sendEmptyMessage(1987);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void processMessage(Message msg) {

		// An empty queue ends the message with no effect.
		DownloadParameter parameter = this.context.poll();
		if (parameter == null)
			return;

		FormatLogger.info("%s request download, first url: %s", "DownloadScheduler", parameter.getUrls()[0]);
		

		// Only the first URL identifies the request; the task downloads the remaining URLs itself.
		String url = parameter.getUrls()[0];
		// 相同下载地址的任务不允许同时下载
		synchronized (lock) {
			// A duplicate is not put back on the queue; the polled parameter is discarded.
			if(runningTasks.containsKey(url))
			{
				FormatLogger.info("%s repeat download task for: %s, canceled.", "DownloadScheduler", url);
				return;
			}
		}

		// 保存CDN策略
		this.strategy = (parameter.getStrategyInfo() == null) ? null : (this.strategy == null ? parameter.getStrategyInfo():this.strategy);

		// The task gets all of its per-run fields here, before it reaches the executor, because
		// the task resets them when it ends.
		DownloadTask task = DownloadTaskFactory.create(url);
		task.listener = this;
		task.parameter = parameter;
		task.canceled = false;
		task.url = url;
		task.strategy = this.strategy;
		
		synchronized (lock) {
			runningTasks.put(url, task);
		}

		if (null == executor) {
			FormatLogger.debug("%s init, CPUCount: %d, CorePoolSize: %d, MaximumPoolSize: %d"
					, "DownloadScheduler", DownloadScheduler.CPU_COUNT, DownloadScheduler.CORE_POOL_SIZE, DownloadScheduler.MAX_POOL_SIZE);

			// The thread count is fixed at three; the CPU-based constants above only appear in the
			// log line.
			int threadNum = 3;
			this.executor = new DefaultEventExecutorGroup(threadNum);
		}
		
		this.executor.submit(task);
		FormatLogger.info("%s submit download success, url: %s", "DownloadScheduler", parameter.getUrls()[0]);
	}
	
}
