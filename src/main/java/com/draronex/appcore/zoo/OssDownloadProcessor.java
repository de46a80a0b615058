/*
 * Starts an ECU data download requested over the link and reports the outcome twice: as a JSON
 * text message and as a binary reply. handle registers this processor as a listener on the shared
 * ecuDataManager and starts the download; if the start is refused, that is reported at once as a
 * failure. Otherwise onDownloadNotification waits for the END notification, unregisters, and calls
 * reportDownloadState with state 4 or 5. reportDownloadState updates message.upDownloadState,
 * sends the message as JSON and then sends the status reply.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.ZooDispatchHandler;
import com.draronex.appcore.diagnosis.message.ZooMessage;
import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.appcore.ecudata.EcuDataWorker;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.common.PacketBytes.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.download.DownloadTask;
import app.diagnostic.callbacks.DiagnosticCallback;
import app.diagnostic.callbacks.FileEntry;

import java.io.File;
import java.io.UnsupportedEncodingException;

public final class OssDownloadProcessor extends ZooHandler implements DiagnosticCallback {
    /**
     * Payload layout: the high and low byte of the code, then the UTF-8 text, a zero, the text
     * again and a zero. For example, "download ok." (12 bytes) gives 2 + 2 × 13 = 28 bytes.
     */
    public byte[] buildResponse(int errorCode, String message) {
        if (TextUtils.isEmpty(message))
            message = "";

        byte[] utf8Bytes = null;
        try {
            utf8Bytes = message.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }

        byte[] result = new byte[2 + 2 * ((utf8Bytes == null ? 0 : utf8Bytes.length) + 1)];
        result[0] = (byte) ((errorCode & 0xFF00) >> 8);
        result[1] = (byte) (errorCode & 0xFF);
        if (utf8Bytes == null) {
            result[2] = 0;
            result[3] = 0;
        } else {
            // UTF-8 bytes
            System.arraycopy(utf8Bytes, 0, result, 2, utf8Bytes.length);
            // UTF-8 ends.
            result[2 + utf8Bytes.length] = 0;
            // UTF-8 bytes again
            System.arraycopy(utf8Bytes, 0, result, 2 + utf8Bytes.length + 1, utf8Bytes.length);
            // Second copy ends.
            result[2 + 2 * utf8Bytes.length + 1] = 0;
        }
        return result;
    }

    @Override
    public void handle(ByteReader reader) {
        String realFolderName = reader.readString("UTF-8");
        String targetPath = reader.readString("UTF-8");
        // The third string is read only to consume it; its value is not used.
        reader.readString("UTF-8");

        EcuDataWorker worker = appContext.ecuDataManager;
        // The listener is added before startDownload so that notifications raised during or after
        // the start reach this processor. Every path that ends the request removes it again.
        worker.addListener(this);
        FileEntry fileEntry = new FileEntry();
        // The entry carries fixed values for version and path, the requested folder as culture,
        // and the target file's parent directory as description. With targetPath
        // "/data/x/file.bin" the description is "/data/x".
        fileEntry.version = "draronex-private";
        fileEntry.path = "oss-cn-shenzhen";
        fileEntry.culture = realFolderName;
        fileEntry.description = new File(targetPath).getParent();
        fileEntry.enabled = false;
        if (!worker.startDownload(fileEntry)) {
            // Download failed ...
            worker.removeListener(this);
            // A refused start is reported as state 5 with empty text, which sends the failure
            // reply.
            reportDownloadState(realFolderName, 5, "");
        }
    }

    public void reportDownloadState(String folderName, /* 4: Downloaded, 5: DownloadFailed */
                                    int stateCode, String stateMessage) {
        // upDownloadState is created only once per message. Its fileName and msgType 1 are
        // therefore set by the first report, and later reports change only the text and code.
        if (message.upDownloadState == null) {
            message.upDownloadState = new ZooMessage.UpDownloadState();
            message.upDownloadState.fileName = folderName;

            message.msgType = 1;
        }
        message.upDownloadState.stateText = stateMessage;
        message.upDownloadState.stateCode = stateCode;

        // Send ECUData state ...
        ((ZooDispatchHandler) responder).sendText(JSON.toJSONString(message));

        // The state message is sent as JSON first, and the binary reply follows. State 4 maps to
        // key 0xFFFA with code 0. State 5 maps to key 0xFFFC with code 0x194 (bytes 01 94). Any
        // other state maps to 0xFFFC with no payload.
        byte[] respData = null;
        int status;
        switch (stateCode) {
            case 4:
                status = 0xFFFA;

                respData = buildResponse(0, "download ok.");
                break;
            case 5:
                status = 0xFFFC;

                respData = buildResponse(0x194, "download failed.");
                break;
            default:
                status = 0xFFFC;
        }

        // The link is reset first, then its status flags are set to 0x11 along with the key and
        // payload for this reply.
        link.reset();
        link.getHeader().getFlags().setStatus(0x11);
        link.getHeader().getFixedHeader().setKey(status);
        link.setPayload(respData);
        ((ZooDispatchHandler) responder).sendReply(link);
    }

    @Override
    public void onDownloadNotification(DownloadTask downloadTask, DownloadNotification downloadNotification) {
        // Null notifications, empty states, START and PROGRESS are ignored; only END leads to a
        // report.
        if (downloadNotification == null || TextUtils.isEmpty(downloadNotification.getState()))
            return;
        if (downloadNotification.getState().equals("START") ||
                downloadNotification.getState().equals("PROGRESS"))
            return;
        if (downloadNotification.getState().equals("END")) {
            // Remove callback ...
            appContext.ecuDataManager.removeListener(this);

            // The listener is removed first so that later worker notifications do not reach this
            // processor. An error or cancel reports state 5, otherwise state 4. The notification's
            // URL is passed as the folder name, which is stored only if no earlier report created
            // the state.
            if (downloadNotification.isHasError() || downloadNotification.isCanceled())
                reportDownloadState(downloadNotification.getUrl(), 5, "download failed or cancelled");
            else {
                reportDownloadState(downloadNotification.getUrl(), 4, null);
            }

            return;
        }
    }

    /**
     * The remaining callbacks are not used by this processor and are left empty.
     */
    @Override
    public void onEcuDataResult(StateResult<EcuDataLocalModel> result) {
    }

    @Override
    public void onPathResult(StateResult<String> result) {
    }

    @Override
    public void onUserScoreResult(StateResult<UserScoreResult> result) {
    }

    @Override
    public void onFileListResult(StateResult<ListFileResult> result) {
    }

    @Override
    public void onStringResult(StateResult<String> result) {
    }

    @Override
    public void onOperatingResult(OperatingResult<ECUDataListResult> result) {
    }
}
