/*
 * Runnable that performs one download job for a Cocos2dxDownloader and reports the outcome through
 * onFinish, with code 0 for success and 1 for failure. An empty targetFile means the URL is
 * fetched as a string, with timeout argument 3000, and returned as UTF-8 bytes; otherwise the URL
 * is saved to targetFile with up to three attempts. Progress callbacks are turned into per-call
 * byte deltas for nativeOnProgress. isRuning blocks a second run while one is active and lets
 * cancel() stop further retries.
 */
package org.cocos2dx.lib;

import android.text.TextUtils;
import android.util.Log;

import app.network.HttpDownloader;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

public class HttpDownloadTask implements Runnable, HttpDownloader.ProgressListener {
    private static final String TAG ="LegacyHttpDownload";
    private int taskId;
    private int downloaderId;
    private String targetFile;
    private String url;
    private AtomicBoolean isRuning;
    private Cocos2dxDownloader downloader;
    /**
     * Bytes reported by the previous progress callback; reset to 0 at each run, so the first delta
     * equals the first size reported.
     */
    private long lastDownloadBytes;
    public HttpDownloadTask(Cocos2dxDownloader downloader, int downloaderId, int taskId, String url, String targetFile)
    {
        this.downloaderId = downloaderId;
        this.taskId = taskId;
        this.url = url;
        this.targetFile = targetFile;
        this.isRuning = new AtomicBoolean(false);
        this.downloader = downloader;
        this.lastDownloadBytes = 0;
    }

    private void runHttpRequest()
    {

        try {
            String responseString = HttpDownloader.requestString(url,"GET","", "", 3000);

            byte[] responseData;
            try {
                responseData = responseString.getBytes("UTF-8");
                // Success carries the body bytes and a null message; failures carry the exception
                // message and null data.
                this.downloader.onFinish(taskId, 0, null, responseData);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                //will not happend
                this.downloader.onFinish(taskId, 1, e.getMessage(), null);
            }

        } catch (Exception e) {
            this.downloader.onFinish(taskId, 1, e.getMessage(), null);
        }
    }

    private void runDownloadFile()
    {
        int chance = 3;
        // The loop ends after a success, after three failed attempts, or once cancel() clears
        // isRuning.
        while (chance > 0 && isRuning.get()) {
            chance--;
            try {
                HttpDownloader.downloadFile(url, targetFile, this);
                this.downloader.onFinish(taskId, 0, null, null);
                Log.d(TAG,"download completed file:"+targetFile);
                //success, break;
                break;
            }catch (Exception e) {
                Log.d(TAG,"download failed:"+e.getMessage());
                // Failure is reported only once, on the last attempt or after cancellation;
                // earlier failures only log and retry.
                if(chance == 0 || !isRuning.get())
                {
                    Log.d(TAG,"download failed at the end.");
                    this.downloader.onFinish(taskId, 1, e.getMessage(), null);
                }else
                {
                    Log.d(TAG,"try again");
                }
            }
        }
    }

    public void cancel() {
        this.isRuning.set(false);
    }

    @Override
    public void onDownloadFileProgressChanged(String url, String file, long size, long total) {
        // E.g. callbacks at 4096 and then 10240 bytes send deltas of 4096 and 6144.
        long delta = size - lastDownloadBytes;
        lastDownloadBytes = size;
        Cocos2dxDownloader.nativeOnProgress(downloaderId,taskId,delta,size,total);
    }
    @Override
    public void run() {
        // A run started while another is active returns at once without reporting anything.
        if(isRuning.get())
        {
            //already run
            return;
        }
        isRuning.set(true);
        lastDownloadBytes = 0;
        if(TextUtils.isEmpty(targetFile))
        {
            runHttpRequest();
        }else
        {
            runDownloadFile();
        }

        // Cleared afterwards so the same task can be run again.
        isRuning.set(false);
    }
}
