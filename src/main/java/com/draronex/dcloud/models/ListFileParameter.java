/*
 * Holds paging and filter values for a file listing. It turns them into either a URL query string
 * or a JSON string. The query string always carries PageSize and PageIndex. The other fields are
 * added only when they are non-empty.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ListFileParameter implements Serializable {

    public int PageSize;

    public int PageIndex;

    public String sno;

    public String name;

    public String parent_abs_path;

    public String type;


    /**
     * Example: PageSize=20, PageIndex=1 and name "a b", with the others empty, give
     * "PageSize=20&PageIndex=1&name=a+b".
     */
    public String toHttpGetParameter() {
        StringBuilder builder = new StringBuilder();

        builder.append("PageSize=")
                .append(PageSize)
                .append("&");

        builder.append("PageIndex=")
                .append(PageIndex)
                .append("&");

        if (!TextUtils.isEmpty(name)) {
            builder.append("name=");
            try {
                // URLEncoder turns a space into "+". If encoding throws, only "name=" with no
                // value is written before the "&".
                builder.append(URLEncoder.encode(name, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            builder.append("&");
        }

        if (!TextUtils.isEmpty(parent_abs_path)) {
            builder.append("parent_abs_path=");
            try {
                builder.append(URLEncoder.encode(parent_abs_path, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            builder.append("&");
        }

        if (!TextUtils.isEmpty(sno)) {
            // sno and type are appended raw, without URL encoding.
            builder.append("sno=")
                    .append(sno)
                    .append("&");
        }

        if (!TextUtils.isEmpty(type)) {
            builder.append("type=")
                    .append(type)
                    .append("&");
        }

        // The builder always holds at least the PageSize and PageIndex pairs, so this drops the
        // trailing "&".
        String tempUrl = builder.toString();
        if (!TextUtils.isEmpty(tempUrl)) {
            tempUrl = tempUrl.substring(0, tempUrl.length() - 1);
        }

        return tempUrl;
    }

    /**
     * Serialises the public fields as a JSON object, including the empty ones that the
     * query-string form leaves out.
     */
    public String toJsonHttpGetParameter() {
        return JSON.toJSONString(this);
    }
}
