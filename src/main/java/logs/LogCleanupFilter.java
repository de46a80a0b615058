package logs;

import app.archive.FileUtils;
import com.draronex.appcore.log.AppLogsCollector;

import java.io.File;
import java.io.FileFilter;

public final class LogCleanupFilter implements FileFilter {
    public final AppLogsCollector collector;

    public LogCleanupFilter(AppLogsCollector collector) {
        this.collector = collector;
    }

    @Override
    public boolean accept(File pathname) {
        if (pathname.getName().endsWith(".log")) {
            boolean existed = false;
            // A .log file still known to logStore is kept even when stale.
            if (collector.logStore != null && collector.logStore.getObject(pathname.getName()) != null) {
                existed = true;
            }
            // Only stale, unknown .log files are deleted. Non-.log files are rejected untouched.
            if (collector.isStaleLogFile(pathname) && !existed) {
                FileUtils.deleteFile(pathname.getAbsolutePath());
            } else {
                return true;
            }
        }
        return false;
    }
}
