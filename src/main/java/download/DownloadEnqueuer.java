package download;

import android.os.Handler;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

public final class DownloadEnqueuer {

    public DownloadTaskScheduler scheduler;

    /**
     * Returns false only for invalid parameters. Otherwise the request is queued and this returns
     * true, even if the wake-up below fails.
     */
    public final boolean enqueue(DownloadParameter params) {
        if (!params.isValid()) {
            return false;
        }
        // 입력된 파라미터 객체를 dispatch 한다.
        // service name이 비여있는 경우, standalone으로 규정한다.
        if (TextUtils.isEmpty(params.getServiceName())) {
            params.setServiceName("STANDALONE_DOWNLOAD");
        }
        //queue에 입력한다.
        this.scheduler.requests.getFilter()
                // append
                .addToQueue(params);

        // worker 로 하여금 깨여나 파라미터를 읽어내여 실행하게 한다.
        DownloadTaskScheduler tmp = this.scheduler;
        try {
            if (tmp.isStarted()) {
                Handler handler = tmp.getHandler();
                // Message 1987 makes the scheduler poll the queue. If the scheduler has not
                // started, the request waits for the next poll.
                handler.sendEmptyMessage(1987);
            }
        } catch (Exception exception){
        }

        return true;
    }

    public DownloadEnqueuer(DownloadCallback downloadCallback) {
        // DownloadTaskScheduler start
        this.scheduler = new DownloadTaskScheduler(downloadCallback);

        // 여기에서 startAndReport를 실행한다.
        scheduler.startAndReport();
    }

}
