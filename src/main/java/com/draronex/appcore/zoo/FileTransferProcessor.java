/*
 * Handles single-file transfer requests: counter 0 downloads a named file through EcuDataWorker to
 * a target path, and counter 1 fetches a URL to a target name through ResumingDownloader. Each
 * branch turns the worker's result string into a payload with writeResponse and sets the 0xFFFA
 * key, and a reply is sent on every call.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.diagnosis.ZooDispatchHandler;
import com.draronex.appcore.ecudata.EcuDataWorker;
import com.draronex.diagnostic.common.PacketBytes.ByteReader;
import appcontext.AppContextHolder;
import app.network.ResumingDownloader;

import java.io.UnsupportedEncodingException;

public final class FileTransferProcessor extends ZooHandler {
    /**
     * The reply at the end is sent for every counter value. Values other than 0 and 1 add no
     * payload or key before it.
     */
    @Override
    public void handle(ByteReader reader) {
        //下载（单文件）
        if (counter == 0) {
            String originName = reader.readString("UTF-8");
            String targetPath = reader.readString("UTF-8");

            Log.d(" ZooDownUpload", "url:" + originName);
            Log.d(" ZooDownUpload", "path:" + targetPath);
            // A single leading slash is dropped before the name is passed on, so "/a/b" and "a/b"
            // request the same file.
            String result = new EcuDataWorker(appContext).downloadFile(
                    originName.startsWith("/") ? originName.substring(1) : originName,
                    targetPath, true);
            Log.d(" ZooDownUpload", "result:" + result);
            // An empty result is sent as code 1, and any non-empty result as code 0 with that
            // text.
            writeResponse(TextUtils.isEmpty(result) ? 1 : 0, result);

            link.getHeader().getFixedHeader().setKey(0xFFFA);
        }
        //上传（单文件）
        else if (counter == 1) {
            String originName = reader.readString("UTF-8");
            String targetName = reader.readString("UTF-8");

            // A name not starting with http is joined to the model profile's upload base URI with
            // a slash between them.
            if (!originName.startsWith("http"))
                originName = appContext.clientConfig.state.profile.getModelProfile().getCloudOSSUploadBaseUri() + "/" + originName;
            String result = ResumingDownloader.Holder.INSTANCE.fetchToFile(originName, targetName);
            writeResponse(TextUtils.isEmpty(result) ? 1 : 0, result);

            link.getHeader().getFixedHeader().setKey(0xFFFA);
        }
        ((ZooDispatchHandler) responder).sendReply(link);
    }

    /**
     * Uses the same layout as the other processors: a 16-bit code with the high byte first, then
     * the UTF-8 text twice, each copy ending in a zero byte.
     */
    public void writeResponse(int errorCode, String message) {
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

        link.setPayload(result);
    }
}
