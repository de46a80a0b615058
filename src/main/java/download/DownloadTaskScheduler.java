/*
 * Runs download requests on a worker. The enqueuer adds parameters to the request queue and posts
 * message 1987. Each processMessage call takes at most one request, turns it into a task keyed by
 * its first URL, and submits it to a three-thread executor group. Then, unless the request was a
 * duplicate, it posts the message again while started. Task callbacks come back to this class,
 * which forwards them to the listener and retires a task once every URL is accounted for.
 */
package download;

import android.os.Message;
import android.util.Log;

import com.draronex.diagnostic.download.DownloadListener;
import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.common.ItemQueue;
import com.draronex.diagnostic.common.WorkerMachine;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 요구된 파라미터 객체에 대해 다운로드 스케쥴을 짜는 쓰레드
 */
public final class DownloadTaskScheduler extends WorkerMachine implements DownloadListener {

    public DownloadCallback listener;

    public ItemQueue<DownloadParameter> requests = new ItemQueue<>();

    /**
     * In-flight tasks keyed by the first URL of their request; a key is removed only when its task
     * has reported every URL.
     */
    public ConcurrentHashMap<String, DownloadTask> runningTasks;

    /**
     * Created on the first submit, not in the constructor.
     */
    public DefaultEventExecutorGroup executorGroup;

    @Override
    public final void onFinish(DownloadTask downloadTask, DownloadNotification downloadNotification) {
        int event = 0;
        // 모든 url의 처리가 끝났음을 의미한다.
        DownloadParameter param = downloadTask.parameter;
        String[] urls = param.getUrls();
        // A task is done once successes, failures and cancellations together reach the URL count;
        // for three URLs, two successes plus one failure give 3 >= 3.
        if (urls.length <= downloadTask.successCount + downloadTask.failedCount + downloadTask.canceledCount) {
            this.runningTasks.remove(downloadTask.url);
            event = 1;
        }

        // Every finish event is forwarded, but onDownloadFinished fires only for the one that
        // completes the task.
        if (this.listener != null) {
            this.listener.onFinish(downloadTask, downloadNotification);

            // 모든 다운로드가 끝나면 알린다.
            if (event == 1) {
                this.listener.onDownloadFinished(downloadTask);
            }
        }
    }


    @Override
    public final void processMessage(Message aMessage) {
        // 파라미터 리스트에서 값 가져온다.
        DownloadParameter localFirstProgram = this.requests.poll();
        if (localFirstProgram == null) {
            try {
                // With an empty queue the worker pauses 20 ms before posting the next message, so
                // an idle loop polls at most about fifty times a second.
                Thread.currentThread().sleep(20L);
            } catch(InterruptedException exception) {
                exception.printStackTrace();
            }
        } else {
            Log.i("DownloadTaskScheduler" , "there is a download request,first url:" + localFirstProgram.getUrls()[0]);
            String url = localFirstProgram.getUrls()[0];
            DownloadTask localDownloadTask;
            // A request whose first URL is already in flight is dropped, not requeued.
            if (this.runningTasks.containsKey(url)) {
                Log.w("DownloadTaskScheduler" , "repeat download task for\uff1a" + url + ",canceled.");
                return;
            }
            localDownloadTask = tasks.DownloadTaskFactory.create(url);
            localDownloadTask.listener = this;
            localDownloadTask.parameter = localFirstProgram;
            localDownloadTask.canceled = false;
            localDownloadTask.url = url;
            this.runningTasks.put(url, localDownloadTask);
            if (this.executorGroup ==null){
                this.executorGroup = new DefaultEventExecutorGroup(3);
            }
            this.executorGroup.submit(localDownloadTask);
        }

        try {
            if (isStarted()) {
                this.getHandler().sendEmptyMessage(1987);
            }
        } catch (Exception exception) {

        }

    }


    public DownloadTaskScheduler(DownloadCallback downloadCallback) {
        super("DownloadTSchr$1");
        this.listener = downloadCallback;
        this.runningTasks = new ConcurrentHashMap();
    }



    @Override
    public final void onProgress(DownloadTask aDownloadTask,
                                 DownloadNotification aDownloadNotification) {
        DownloadListener l = this.listener;
        if (l != null) {
            l.onProgress(aDownloadTask, aDownloadNotification);
        }
    }

    @Override
    public final void onStart(DownloadTask aDownloadTask,
                              DownloadNotification aDownloadNotification) {
        DownloadListener l = this.listener;
        if (l != null) {
            l.onStart(aDownloadTask, aDownloadNotification);
        }
    }


}
