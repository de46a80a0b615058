package tasks;

import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.download.EmptyDownloadTask;
import com.draronex.diagnostic.download.HttpDownloadTask;

import java.util.Locale;

/**
 * Picks the pooled task for a download URL: an HttpDownloadTask for http and https, else an
 * EmptyDownloadTask, which does nothing.
 */
public final class DownloadTaskFactory {
    private DownloadTaskFactory() {
    }

    public static DownloadTask create(String url) {
        String lower = url == null ? "" : url.toLowerCase(Locale.ENGLISH);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return (DownloadTask) HttpDownloadTask.RECYCLER.get();
        }
        return (DownloadTask) EmptyDownloadTask.RECYCLER.get();
    }
}
