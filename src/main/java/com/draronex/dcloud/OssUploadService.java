/*
 * Uploads a local file straight to OSS. It first fetches a signed form policy from the cloud, then
 * posts the file through HttpDownloader with that policy as form fields.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.OssDirectParamResult;
import com.draronex.dcloud.models.StateResult;

import app.network.HttpDownloader;

import java.util.HashMap;

/// <summary>
///     OSS数据上传服务
/// </summary>
public final class OssUploadService extends JsonCloudService {
    public OssUploadService(String serverUrl) {
        super(serverUrl);
    }

    /**
     * Uploads the local file filePath to the object key path on the OSS host ossDomain.
     */
    public final boolean uploadToOss(String path, String filePath, String ossDomain) {
        // The policy request sends no parameters. A null reply or a nonzero code skips the upload
        // and returns false.
        StateResult<OssDirectParamResult> ossParam = requestWithParams("login/getOssDirectParam", null, new TypeReference<StateResult<OssDirectParamResult>>() {
        });
        if (ossParam != null && ossParam.code == 0) {
            HashMap<String, String> paramList = new HashMap<>();
            paramList.put("key", path);
            paramList.put("policy", ossParam.data.policy);
            paramList.put("OSSAccessKeyId", ossParam.data.OSSAccessKeyId);
            paramList.put("success_action_status", "200");
            paramList.put("signature", ossParam.data.signature);
            int pos = path.lastIndexOf('/');
            String fileName;
            // The check uses pos > 0, so a path whose only slash leads it stays whole: "dir/a.bin"
            // gives "a.bin", but "/a.bin" stays "/a.bin".
            if (pos > 0)
                fileName = path.substring(pos + 1);
            else
                fileName = path;
            try {
                // True only when uploadFile returns without a DownloadException. Any other
                // exception passes to the caller after the finally block runs.
                HttpDownloader.uploadFile(filePath, ossDomain, paramList, fileName);
                return true;
            } catch (HttpDownloader.DownloadException e) {
                e.printStackTrace();
            } finally {
                paramList.clear();
            }
        }
        return false;
    }
}
