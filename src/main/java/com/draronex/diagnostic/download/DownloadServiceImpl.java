/*
 * Serves the download, cancel and cancel-all commands of client sessions. doInvoke dispatches by
 * command name. download parses a JSON parameter, appends it to the session's DownloadContext and
 * asks the session's DownloadScheduler to schedule the next task. cancel and cancelAll remove
 * queued entries and cancel running tasks while holding the scheduler's lock. onRegistered calls
 * getCached on both factories for the new session id, and onUnregister cancels everything, then
 * shuts down, clears and evicts both objects.
 */
package com.draronex.diagnostic.download;

import android.text.TextUtils;

import com.draronex.diagnostic.common.ServiceImplBase;
import com.draronex.diagnostic.common.ServiceClientFactory;
import com.draronex.diagnostic.common.ClientSessionRegistry;
import com.draronex.diagnostic.common.HandlerFactory;
import com.draronex.diagnostic.common.ClientSession;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import io.netty.util.internal.StringUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import logging.FormatLogger;

/**
 * Keeps one download queue and one scheduler per client session, keyed by session id.
 */
public class DownloadServiceImpl extends ServiceImplBase {
    /**
     * Command names accepted by doInvoke; SERVICE_API_DOWNLOAD is also written into a queued
     * parameter that names no service.
     */
    public static final String SERVICE_API_DOWNLOAD = "draronex.download.download";
    public static final String SERVICE_API_CANCEL = "draronex.download.cancel";
    public static final String SERVICE_API_CANCELALL = "draronex.download.cancelall";
    private static final String TAG = "DownloadServiceImpl";
    private DownloadContextFactory paramQueueManager;
    private DownloadSchedulerFactory schedulerManager;

    @Override
    public void onRegistered(ClientSession session) {
        session.data = this;
        paramQueueManager.getCached(session.id);
        schedulerManager.getCached(session.id);
    }

    @Override
    public void onUnregister(ClientSession session) {
        // An error from cancelAll is swallowed, so shutdown, clearing and eviction still run for
        // the departing session.
        try {
            cancelAll(session.id);
        } catch (Exception e) {
        }

        ((DownloadScheduler) schedulerManager.getCached(session.id)).shutdown();
        ((DownloadContext) paramQueueManager.getCached(session.id)).clear();
        // Eviction comes only after the scheduler was shut down and its queue cleared.
        schedulerManager.evict(session.id);
        paramQueueManager.evict(session.id);
    }

    public DownloadServiceImpl(ClientSessionRegistry sessionRegistry, DownloadContextFactory paramQueueManager, DownloadSchedulerFactory schedulerManager, ServiceClientFactory clientFactory, HandlerFactory handlerFactory) {
        super(sessionRegistry, clientFactory, handlerFactory);

        this.paramQueueManager = paramQueueManager;
        this.schedulerManager = schedulerManager;
    }

    @Override
    public boolean doInvoke(ClientSession session, String serviceName, String parameter, String token) {
        boolean result = false;

        Objects.requireNonNull(serviceName);
        switch (serviceName) {
            // cancel and cancelAll return true whatever they find; only download can return false.
            case SERVICE_API_CANCEL:
                cancel(session.id, parameter);
                result = true;
                break;
            case SERVICE_API_CANCELALL:
                cancelAll(session.id);
                result = true;
                break;
            case SERVICE_API_DOWNLOAD:
                result = download(session.id, parameter);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Returns true once the parsed parameter is queued and scheduling was requested. A parameter
     * that fails isValid, or any exception during parsing or queueing, gives false.
     */
    private boolean download(long sessionId, String parameter) {
        boolean result = false;

        try {
            DownloadParameter downloadParam = DownloadParameter.parseFromJson(parameter);
            if (downloadParam.isValid() == false)
                return false;

            if (TextUtils.isEmpty(downloadParam.getServiceName()))
                downloadParam.setServiceName(DownloadServiceImpl.SERVICE_API_DOWNLOAD);

            ((DownloadContext) this.paramQueueManager.getCached(sessionId)).offer(downloadParam);
            ((DownloadScheduler) this.schedulerManager.getCached(sessionId)).scheduleNext();

            result = true;

        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Removes the first queued parameter whose URLs include url, then cancels the first running
     * task whose URLs include url, then logs the request. A null or empty url returns before any
     * of this.
     */
    private void cancel(long sessionId, String url) {
        if (StringUtil.isNullOrEmpty(url))
            return;

        DownloadContext context = (DownloadContext) paramQueueManager.getCached(sessionId);
        ConcurrentLinkedQueue<DownloadParameter> queue = (ConcurrentLinkedQueue<DownloadParameter>) context.queue;
        DownloadParameter tmpParam = null;
        // Only the first matching queued entry is removed. With a queue of P1(a,b) and P2(b) and
        // url b, P1 is removed and P2 stays queued.
        for (DownloadParameter param : queue) {
            String[] urls = param.getUrls();
            if (url != null) {
                for (String u : urls) {
                    if (u.equals(url)) {
                        tmpParam = param;
                        break;
                    }
                }
            }

            if (tmpParam != null)
                break;
        }
        if (tmpParam != null) {
            queue.remove(tmpParam);
        }

        DownloadScheduler scheduler = (DownloadScheduler) schedulerManager.getCached(sessionId);

        // The running tasks are scanned while holding scheduler.lock, the same lock cancelAll
        // takes.
        synchronized (scheduler.lock) {
            tmpParam = null;
            DownloadTask task = null;
            for (Enumeration<DownloadTask> e = scheduler.runningTasks
                    .elements(); e.hasMoreElements(); ) {
                task = e.nextElement();
                String[] downloadPaths = task.parameter.getUrls();
                for (String copyTo : downloadPaths) {
                    if (copyTo.equals(url)) {
                        tmpParam = task.parameter;
                        break;
                    }
                }
                // task is kept on a match and reset to null otherwise, so after the loop it is
                // null unless some running task lists url.
                if (tmpParam != null) {
                    tmpParam = null;
                    break;
                } else
                    task = null;
            }

            if (task != null) {
                task.cancel(url);
                scheduler.runningTasks.remove(url);
            }
        }

        FormatLogger.log("%s cancel download task, url: %s",
                "DownloadScheduler", url);
    }

    /**
     * Empties the session queue, then, holding scheduler.lock, cancels every running task and
     * clears runningTasks; scheduleNext is called after the lock is released.
     */
    private void cancelAll(long sessionId) {
        DownloadContext context = (DownloadContext) paramQueueManager.getCached(sessionId);
        context.clear();

        DownloadScheduler scheduler = (DownloadScheduler) schedulerManager.getCached(sessionId);
        synchronized (scheduler.lock) {
            Enumeration<DownloadTask> enumeration = scheduler.runningTasks.elements();
            // Tasks are copied out first, so the cancel loop runs over a fixed list rather than
            // the live table.
            ArrayList<DownloadTask> tasks = new ArrayList<>();
            while (enumeration.hasMoreElements())
                tasks.add(enumeration.nextElement());

            for (DownloadTask task : tasks)
                task.cancel("");
            tasks.clear();

            scheduler.runningTasks.clear();
        }

        FormatLogger.log("%s cancel all download task.",
                "DownloadScheduler");

        scheduler.scheduleNext();
    }
}
