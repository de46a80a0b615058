/*
 * Wraps the ECU data file endpoints: upload checks, upload URLs, submissions, file listing,
 * downloads and user scores. Each method resolves a path against the base URL with resolveUrl and
 * lets its parameter object build the body. It then posts that body either as JSON through
 * postJson or as a form through postForm. A type token describes the StateResult expected back.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.CheckUploadParameter;
import com.draronex.dcloud.models.GetUploadUrlResult;
import com.draronex.dcloud.models.ListFileParameter;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.ReqUploadUrlParmeter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UploadFileParmeter;
import com.draronex.dcloud.models.UserScoreParameter;
import com.draronex.dcloud.models.UserScoreResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public final class EcuDataService extends JsonCloudService {
    public EcuDataService(String url) {
        super(url);
    }

    public final StateResult<Map<String, Boolean>> checkUpload(CheckUploadParameter checkUploadParameter) {
        String resolveUrl = resolveUrl("checkUpload");
        // The output of toJsonHttpGetParameter is posted as a JSON body, not as query parameters.
        String checkListToJsonString = checkUploadParameter.toJsonHttpGetParameter();
        return postJson(resolveUrl, checkListToJsonString, new TypeReference<StateResult<Map<String, Boolean>>>() {
        });
    }

    public final StateResult<String> downloadFile(String key) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("key=");
            // The key is URL-encoded so characters such as &, = or spaces cannot split the single
            // key= form field; for example, a/b c becomes a%2Fb+c.
            sb.append(URLEncoder.encode(key, "UTF-8"));
            String params = sb.toString();
            String url = resolveUrl("downfile");
            return postForm(url, params, new TypeReference<StateResult<String>>() {
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final StateResult<GetUploadUrlResult> getUploadUrl(ReqUploadUrlParmeter reqUploadUrlParmeter) {
        String resolveUrl = resolveUrl("getUploadUrl");
        // The parameter object builds its own form body, which is posted as is.
        String urlEncode = reqUploadUrlParmeter.toHttpGetParameter();
        return postForm(resolveUrl, urlEncode, new TypeReference<StateResult<GetUploadUrlResult>>() {
        });
    }

    public final StateResult<ListFileResult> listFiles(ListFileParameter listFileParameter) {
        // Listing uses the filelistV2 path with a JSON body, following the same pattern as
        // checkUpload.
        String resolveUrl = resolveUrl("filelistV2");
        String listFileToJsonString = listFileParameter.toJsonHttpGetParameter();
        return postJson(resolveUrl, listFileToJsonString, new TypeReference<StateResult<ListFileResult>>() {
        });

    }

    public final StateResult<String> submitUpload(UploadFileParmeter.PostUploadFileParmeter postUploadFileParmeter) {
        String resolveUrl = resolveUrl("submitV2");
        String urlEncode = postUploadFileParmeter.toHttpGetParameter();
        return postForm(resolveUrl, urlEncode, new TypeReference<StateResult<String>>() {
        });
    }

    public final StateResult<UserScoreResult> getUserScore(UserScoreParameter userScoreParameter) {
        // This follows the same form-post pattern as getUploadUrl, written as one expression.
        return postForm(resolveUrl("userScore"), userScoreParameter.toHttpGetParameter(), new TypeReference<StateResult<UserScoreResult>>() {
        });
    }
}
