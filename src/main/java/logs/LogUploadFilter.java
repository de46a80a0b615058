package logs;

import android.util.Log;

import app.archive.FileUtils;
import app.diagnostic.packages.DiagnosticPackageParser;
import com.draronex.appcore.log.AppLogsCollector;
import pinyin.ArrayUtils;

import java.io.File;
import java.io.FileFilter;

/**
 * One filter class with two behaviours chosen by mode. The target's type must match the mode, or
 * accept throws ClassCastException.
 */
public final class LogUploadFilter implements FileFilter {
    public final int mode;
    public final Object target;

    public LogUploadFilter(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    // mode 0 filters zip archives of an AppLogsCollector; any other mode matches names against a parser's list
    @Override
    public boolean accept(File pathname) {
        switch (mode) {
            case 0: {
                AppLogsCollector collector = (AppLogsCollector) target;
                String name = pathname.getName();
                if (name.endsWith(".zip")) {
                    // Deleting stale archives is a side effect of filtering. Only fresh .zip files
                    // pass, and non-zip files are rejected without being deleted.
                    if (collector.isStaleLogFile(pathname)) {
                        FileUtils.deleteFile(pathname.getPath());
                        Log.i("ALC", "upload app logs lifespan OOR =>" + name);
                    } else {
                        return true;
                    }
                }
                return false;
            }
            default:
                // Every mode other than 0 keeps only files whose exact name appears in the parser's nativeLibNames.
                return ArrayUtils.contains(((DiagnosticPackageParser) target).nativeLibNames, pathname.getName());
        }
    }
}
