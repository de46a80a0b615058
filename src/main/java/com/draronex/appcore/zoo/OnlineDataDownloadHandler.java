/*
 * Handles online program data transfers for a command, picking one of two routes from the command
 * subType. For subType 0 it builds a DownloadTask that passes a remote path under OnlinePrgData
 * and a local path to OssUploadService. For other subTypes it starts an
 * HttpDownloader.DownloadWorker on a URL built from the file name. Both jobs run on the handler's
 * single-thread executor with this object as the callback. The report methods fill
 * message.upDownloadState and send it as JSON text. On states 4 and 5 they also send a one-byte
 * reply on the shared link with key 65530: 0 for success and 3 for failure.
 */
package com.draronex.appcore.zoo;

import app.network.FixedHosts;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.ZooDispatchHandler;
import com.draronex.appcore.diagnosis.message.ZooMessage;
import com.draronex.dcloud.OssUploadService;
import com.draronex.diagnostic.common.PacketBytes;

import app.network.HttpDownloader;

import java.util.Locale;

public final class OnlineDataDownloadHandler extends ZooHandler implements HttpDownloader.DownloadWorker.StatusCallback, HttpDownloader.DownloadJob.ResultCallback {
    @Override
    public final void handle(PacketBytes.ByteReader reader) {
        this.message.subType = this.link.getHeader().getCommand().getSubType();
        if (this.message.subType == 0) {
            // The leading 16-bit value is read only to move past it, and its value is discarded;
            // the same holds in the other branch.
            reader.readUint16();
            String fileName = reader.readString("UTF-8");
            String savePath = reader.readString("UTF-8");
            String ossUrl = this.appContext.clientConfig.state.profile.getModelProfile().getCloudOSSUploadBaseUri();
            // An empty OSS base URI or OSS service URI from the model profile is replaced by a
            // fixed default before the task is built.
            if (TextUtils.isEmpty(ossUrl)) {
                ossUrl = "http://oss-files.example/";
            }
            String netpadUrl = this.appContext.clientConfig.state.profile.getModelProfile().getCloudOSSServiceUri();
            if (TextUtils.isEmpty(netpadUrl)) {
                netpadUrl = FixedHosts.at("http://203.0.113.10:9101/");
            }
            // For fileName "abc" the remote path is OnlinePrgData/abc.xml.
            String remotePath = "OnlinePrgData/" + fileName + ".xml";
            DownloadTask job = new DownloadTask();
            job.savePath = savePath;
            // url is the OSS service URI that the task builds OssUploadService with. serverUri is
            // the base URI passed along with each call.
            job.url = netpadUrl;
            job.listener = this;
            job.remotePath = remotePath;
            job.serverUri = ossUrl;
            this.executor.submit(job);
            return;
        }
        reader.readUint16();
        String fileName2 = reader.readString("UTF-8");
        String savePath2 = reader.readString("UTF-8");
        String baseUrl = this.appContext.clientConfig.state.profile.getModelProfile().getStaticResourceBaseUri();
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = "http://downloads.example/";
        }
        // Absolute URLs are used as-is, plain names are resolved against the static resource base
        String fileName3 = fileName2.toLowerCase(Locale.ENGLISH).startsWith("http") ? fileName2 : baseUrl + "OnlinePrgData/" + fileName2 + ".xml";
        // The prefix check ignores case, so a name starting with HTTPS also counts as absolute. A
        // plain name "abc" resolves to the base followed by OnlinePrgData/abc.xml.
        HttpDownloader.DownloadWorker mDownloadWorker = new HttpDownloader.DownloadWorker();
        // The worker's fileName holds the local save path, not the remote name.
        mDownloadWorker.fileName = savePath2;
        mDownloadWorker.url = fileName3;
        mDownloadWorker.callback = this;
        this.executor.submit(mDownloadWorker);
    }

    /**
     * The task is static and reaches the handler only through listener, which is cast to
     * OnlineDataDownloadHandler. Each report is skipped when listener is null.
     */
    public static final class DownloadTask extends HttpDownloader.DownloadJob {
        public String remotePath;
        public String serverUri;

        @Override
        public final void run() {
            OssUploadService uploadService = new OssUploadService(this.url);
            try {
                // Reports state 1 "start" before the transfer, 4 once uploadToOss returns, and 5
                // if any exception is thrown.
                if (this.listener != null) {
                    ((OnlineDataDownloadHandler) this.listener).reportDownloadResult(this.savePath, 1, "start");
                }
                uploadService.uploadToOss(this.remotePath, this.savePath, this.serverUri);
                if (this.listener != null) {
                    ((OnlineDataDownloadHandler) this.listener).reportDownloadResult(this.savePath, 4, "success");
                }
            } catch (Exception e) {
                if (this.listener != null) {
                    ((OnlineDataDownloadHandler) this.listener).reportDownloadResult(this.savePath, 5, "failed");
                }
            }
        }
    }

    public final void reportDownloadState(String filePath, int state, String msg) {
        // Only the first call creates the state with msgType 1, so the file name is recorded once
        // and later calls update only the text and the code.
        if (this.message.upDownloadState == null) {
            this.message.upDownloadState = new ZooMessage.UpDownloadState();
            ZooMessage zooMessage = this.message;
            zooMessage.upDownloadState.fileName = filePath;
            zooMessage.msgType = 1;
        }
        this.message.upDownloadState.stateText = msg;
        this.message.upDownloadState.stateCode = state;
        ((ZooDispatchHandler) this.responder).sendText(JSON.toJSONString(this.message));
        switch (state) {
            // States 4 and 5 reset the link and set status 17 before the key and the payload. Any
            // other state only sends the JSON text.
            case 4:
                this.link.reset();
                this.link.getHeader().getCommand().setStatus(17);
                this.link.getHeader().getFixedHeader().setKey(65530);
                this.link.setPayload(new byte[]{0});
                ((ZooDispatchHandler) this.responder).sendReply(this.link);
                return;
            case 5:
                this.link.reset();
                this.link.getHeader().getCommand().setStatus(17);
                this.link.getHeader().getFixedHeader().setKey(65530);
                this.link.setPayload(new byte[]{3});
                ((ZooDispatchHandler) this.responder).sendReply(this.link);
                return;
            default:
                return;
        }
    }

    public final void reportDownloadResult(String filePath, int state, String msg) {
        // Only the first call creates the state, here with msgType 2.
        if (this.message.upDownloadState == null) {
            this.message.upDownloadState = new ZooMessage.UpDownloadState();
            ZooMessage zooMessage = this.message;
            zooMessage.upDownloadState.fileName = filePath;
            zooMessage.msgType = 2;
        }
        // States 4 and 5 send the reply before the JSON text. The link is not reset and its status
        // is not changed, so apart from the key it keeps its current header.
        switch (state) {
            case 4:
                this.link.getHeader().getFixedHeader().setKey(65530);
                this.link.setPayload(new byte[]{0});
                ((ZooDispatchHandler) this.responder).sendReply(this.link);
                break;
            case 5:
                this.link.getHeader().getFixedHeader().setKey(65530);
                this.link.setPayload(new byte[]{3});
                ((ZooDispatchHandler) this.responder).sendReply(this.link);
                break;
        }
        this.message.upDownloadState.stateText = msg;
        this.message.upDownloadState.stateCode = state;
        ((ZooDispatchHandler) this.responder).sendText(JSON.toJSONString(this.message));
    }
}
