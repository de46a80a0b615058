package app.diagnostic.callbacks;

import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;

/**
 * Receives the results of diagnostic operations, with one method per result kind. onStringResult
 * and onPathResult take the same StateResult<String> type, so the implementer tells them apart by
 * which method is called, not by type.
 */
public interface DiagnosticCallback {
    /**
     * Callback for the ECU data result.
     */
    void onEcuDataResult(StateResult<EcuDataLocalModel> result);
    /**
     * Callback for a string result.
     */
    void onStringResult(StateResult<String> result);
    /**
     * Callback for the ECU data list operation result.
     */
    void onOperatingResult(OperatingResult<ECUDataListResult> result);
    /**
     * Callback for a download notification.
     */
    void onDownloadNotification(DownloadTask downloadTask, DownloadNotification notification);

    /**
     * Callback for the file list result.
     */
    void onFileListResult(StateResult<ListFileResult> result);

    /**
     * Callback for a file path result.
     */
    void onPathResult(StateResult<String> result);

    /**
     * Callback for the user score result.
     */
    void onUserScoreResult(StateResult<UserScoreResult> result);
}
