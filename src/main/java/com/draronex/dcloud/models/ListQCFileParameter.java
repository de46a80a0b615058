/*
 * Holds paging, session and file-filter values for a file listing and turns them into a query
 * string or JSON. Unlike ListFileParameter, it always sends SessionID and FileName. ContentType
 * appears only in the JSON form.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ListQCFileParameter implements Serializable {
    /**
     * 父目录路径
     */
    public String parent_abs_path;
    /**
     * 目录名或文件名
     */
    public String FileName;
    /**
     * 文件类型
     */
    public String type;
    /**
     * 页大小
     */
    public int PageSize;
    /**
     * 页编号
     */
    public int PageIndex;
    /**
     * 会话号
     */
    public String SessionID;
    /**
     * Not written by toHttpGetParameter; only toJsonHttpGetParameter includes it.
     */
    public String ContentType;
    /**
     * 序列号
     */
    public String SerialNo;

    /**
     * Example: PageSize=10, PageIndex=0, SessionID "s1" and every other field empty give
     * "PageSize=10&PageIndex=0&SessionID=s1&FileName=".
     */
    public String toHttpGetParameter() {
        StringBuilder builder = new StringBuilder();
        builder.append("PageSize=")
                .append(PageSize)
                .append("&");
        builder.append("PageIndex=")
                .append(PageIndex)
                .append("&");
        // SessionID is appended raw. A null SessionID becomes the text "null", because
        // StringBuilder.append writes null strings that way.
        builder.append("SessionID=").append(SessionID).append("&");
        if (!TextUtils.isEmpty(FileName)) {
            builder.append("FileName=");
            try {
                builder.append(URLEncoder.encode(FileName, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            builder.append("&");
        } else {
            // An empty FileName is still sent, as a key with no value.
            builder.append("FileName=&");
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
        if (!TextUtils.isEmpty(SerialNo)) {
            // SerialNo and type are appended raw, without URL encoding.
            builder.append("SerialNo=")
                    .append(SerialNo)
                    .append("&");
        }

        if (!TextUtils.isEmpty(type)) {
            builder.append("type=")
                    .append(type)
                    .append("&");
        }
        // The builder is never empty here, so this always strips the trailing "&".
        String tempUrl = builder.toString();
        if (!TextUtils.isEmpty(tempUrl)) {
            tempUrl = tempUrl.substring(0, tempUrl.length() - 1);
        }
        return tempUrl;
    }

    public String toJsonHttpGetParameter() {
        return JSON.toJSONString(this);
    }
}
