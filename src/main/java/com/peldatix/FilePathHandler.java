/*
 * Holds the web view, print session callback, progress dialog and current path for a report save
 * flow. It also turns any input path into a path under the reports root whose file name keeps only
 * letters, digits and apostrophes.
 */
package com.peldatix;

import android.app.ProgressDialog;
import android.text.TextUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.engine.SystemWebView;

import print.PrintSession;
import diagnosis.paths.ReportPaths;
import appcontext.AppContextHolder;

public final class FilePathHandler {
    public PrintSession session;
    public ProgressDialog progressDialog = null;
    public String currentPath = "";
    public SystemWebView webView;
    public PrintSession.SessionCallback callback;

    public FilePathHandler(final SystemWebView webView, final PrintSession.SessionCallback callback){
        this.webView = webView;
        this.callback = callback;
    }

    public static String buildSafeFilePath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        String reportRoot = ReportPaths.getReportsPath(AppContextHolder.getContext());
        String fileName;
        // A path under the reports root keeps everything after the root and one separator,
        // subfolders included: with root "/r", the path "/r/sub/x b.pdf" gives "sub/x b.pdf" here,
        // which ends up as "/r/subxb.pdf".
        if (filePath.contains(reportRoot)) {
            String dir = reportRoot;
            fileName = filePath.substring(dir.length() + 1);
        } else {
            int lastSlash = filePath.lastIndexOf("/");
            if (lastSlash > -1) {
                fileName = filePath.substring(lastSlash + 1);
            } else {
                fileName = new File(filePath).getName();
            }
        }

        // A name without "." has no extension; the whole name is kept as the name part.
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex < 0) {
            dotIndex = fileName.length();
        }
        // The extension keeps its dot and is appended as found; only nameOnly is filtered.
        String ext = fileName.substring(dotIndex);
        String nameOnly = fileName.substring(0, dotIndex);
        // 只保留文件名的数字、字母、姑且把“‘”添加进不过滤集合里
        Pattern p = Pattern.compile("[^0-9a-zA-Z']");
        Matcher m = p.matcher(nameOnly);
        nameOnly = m.replaceAll("").trim();
        // Names longer than 50 characters are cut to 50. A name with no kept characters leaves
        // only the extension, as in "/r/.pdf".
        if (!TextUtils.isEmpty(nameOnly) && nameOnly.length() > 50) {
            nameOnly = nameOnly.substring(0, 50);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(reportRoot);
        sb.append(File.separator);
        sb.append(nameOnly);
        sb.append(ext);
        return sb.toString();
    }

}
