/*
 * Synchronized front for one ReportRecorder: each setter holds this controller's lock and the
 * recorder's lock while writing recorder fields, so writes never interleave with the recorder's
 * synchronized start, stop or merge.
 */
package com.draronex.appcore.report;

import com.draronex.dcloud.models.DiagnosticReport;

public final class ReportController {
    public String reportName;
    public ReportRecorder recorder;

    public ReportController(ReportRecorder recorder) {
        this.recorder = recorder;
    }

    public final synchronized void setCategory(String category) {
        ReportRecorder current = recorder;
        synchronized (current) {
            current.category = category;
        }
    }

    public final synchronized void setPosition(DiagnosticReport.Location position) {
        ReportRecorder current = recorder;
        synchronized (current) {
            current.position = position;
        }
    }

    public final synchronized void setPackageInfo(String packId, String packVer, String packageName) {
        ReportRecorder current = recorder;
        synchronized (current) {
            current.packId = packId;
            current.packVersion = packVer;
            current.packageName = packageName;
        }
    }

    /**
     * merge locks the recorder itself and ignores data while no session is running.
     */
    public final synchronized void mergeTempData(ReportTempData tempData) {
        recorder.merge(tempData);
    }
}
