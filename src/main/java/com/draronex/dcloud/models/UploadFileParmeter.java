/*
 * Groups three upload parameter shapes as static nested classes. Only the POST form builds its own
 * query string; the other two are plain field holders.
 */
package com.draronex.dcloud.models;

import android.net.Uri;
import android.text.TextUtils;

public class UploadFileParmeter {

    public static class CustomUploadFileParmeter {

        /**
         * [保存路径]
         */
        public String savePath;

        /**
         * [路径]
         */
        public String path;
    }

    public static class ReqUploadFileParmeter {

        public String openid, path;
        public boolean if_private;

    }

    public static class PostUploadFileParmeter {

        public String md5, url, source, sno;
        public String openid, src_file_name;
        public boolean if_private;

        /**
         * [转化成HTTP请求参数]<br>
         *
         * @return md5=xx&openid=xx&sno=xx&url=xxx&src_file_name=xxx.png&source=APP&if_private=false
         */
        public String toHttpGetParameter() {
            // md5 and url are always written, while openid, sno and src_file_name are skipped when
            // null or empty. source is always the literal APP, and if_private prints as true or
            // false. With md5 ab, url a/b and nothing else set, the result is
            // md5=ab&url=a%2Fb&source=APP&if_private=false, because Uri.encode escapes the slash.
            StringBuilder builder = new StringBuilder();
            builder.append("md5").append("=").append(Uri.encode(md5)).append("&");
            if (!TextUtils.isEmpty(openid)) {
                builder.append("openid").append("=").append(Uri.encode(openid)).append("&");
            }
            if (!TextUtils.isEmpty(sno)) {
                builder.append("sno").append("=").append(Uri.encode(sno)).append("&");
            }
            builder.append("url").append("=").append(Uri.encode(url)).append("&");
            if (!TextUtils.isEmpty(src_file_name)) {
                builder.append("src_file_name").append("=").append(Uri.encode(src_file_name)).append("&");
            }
            builder.append("source").append("=").append("APP").append("&");
            builder.append("if_private").append("=").append(if_private);
            return builder.toString();
        }
    }
}
