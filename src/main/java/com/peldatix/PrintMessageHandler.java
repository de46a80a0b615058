/*
 * Handles UI requests by message code: opening a file, resetting the background or pausing its
 * animation, keeping the screen on or off, finishing the activity, launching the init wizard,
 * battery updates, and printing. Printing renders the FilePathHandler's WebView either into a PDF
 * through a PrintSession layout pass or into a scrolled screenshot taken on a background thread.
 * The plugin, printer and activity fields must be set before messages that use them arrive; most
 * activity cases skip when activity is null.
 */
package com.peldatix;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.text.TextUtils;
import android.util.Log;

import app.archive.FileUtils;
import app.screenshot.BitmapUtils;
import screenshot.ScreenshotCapture;
import com.draronex.diagnostic.common.AppHelper;
import print.PrintLayoutCallback;
import print.PrintSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Objects;

public final class PrintMessageHandler extends Handler {
    /**
     * Supplies the Cordova activity that code 1 uses to open files.
     */
    public DiagnosticApplicationPlugin plugin;
    /**
     * Holds the WebView, print callback, current path and lazily created PrintSession used by code
     * 0; while it is null, code 0 does nothing.
     */
    public FilePathHandler printer;
    /**
     * The target of the background, screen-on, finish, wizard and battery codes.
     */
    public MainActivity activity;

    @Override
    public final void handleMessage(Message msg) {
        String string;
        switch (msg.what) {
            case 1: {
                Bundle data = msg.getData();
                String url = data.getString("url");
                String mimeType = data.getString("mimeType");
                AppHelper.openFile(url, mimeType, plugin.cordova.getActivity());
                return;
            }
            // Code 3 is what DelayedMessageClickListener sends after its 500 ms delay.
            case 3: {
                MainActivity activity = this.activity;
                if (activity != null) {
                    activity.forceFinish();
                    return;
                }
                return;
            }
            case 7:
                if (activity != null) {
                    activity.pauseBackgroundAnimation();
                    return;
                }
                return;
            case 4:
                AppHelper.launchInitWizard(activity);
                return;
            case 5:
                if (activity != null) {
                    activity.getWindow().getDecorView().setKeepScreenOn(true);
                    return;
                }
                return;
            case 6:
                if (activity != null) {
                    activity.getWindow().getDecorView().setKeepScreenOn(false);
                    return;
                }
                return;
            case 2:
                if (activity != null) {
                    activity.resetBackground();
                    return;
                }
                return;
            // Code 8 notifies the activity and then passes the message to the base Handler, whose
            // handleMessage does nothing.
            case 8:
                if (activity != null) {
                    activity.notifyBatteryStatusChanged();
                }
                super.handleMessage(msg);
                return;
            case 0:
                if (this.printer != null) {
                    Bundle data = msg.getData();
                    string = data.getString("path");
                    // The bundle carries "path", "pages" and "printImg"; the page count is only
                    // logged, and printImg chooses screenshot capture over PDF rendering.
                    int pages = data.getInt("pages");
                    boolean printImg = data.getBoolean("printImg");
                    FilePathHandler printer = this.printer;
                    Objects.requireNonNull(printer);
                    Log.d("PDF", "pdfFilePath:" + string + ",\nnumberOfPages:" + pages + ",\nprintImg:" + printImg);
                    // Stores the path built by buildSafeFilePath on the printer; the PDF branch
                    // below reads it back as its output file.
                    printer.currentPath = FilePathHandler.buildSafeFilePath(string);
                    if (!printImg) {
                        // The session is created once per printer and reused for later prints with
                        // the same WebView and callback.
                        if (printer.session == null) {
                            printer.session = new PrintSession(printer.webView, printer.callback);
                        }
                        PrintSession printSession = printer.session;
                        string = printer.currentPath;
                        Objects.requireNonNull(printSession);
                        Log.d("PDF", "start printPdf:" + string);
                        try {
                            // Any existing file at the path is deleted first, so the new PDF
                            // starts from an empty file.
                            File file = new File(string);
                            if (file.exists()) {
                                file.delete();
                            }
                            // The read-write descriptor becomes the session's output target; if
                            // the file cannot be created or opened, the session is released and
                            // nothing is printed.
                            if (FileUtils.createFile(file)) {
                                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file,
                                        ParcelFileDescriptor.MODE_READ_WRITE);
                                printSession.descriptor = descriptor;
                            } else {
                                Log.d("PDF", "Failed to create file");
                                printSession.release();
                                return;
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Log.d("PDF", e.getMessage());
                            printSession.release();
                            return;
                        }
                        printSession.documentName = string;
                        printSession.pageRanges = new PageRange[]{PageRange.ALL_PAGES};
                        try {
                            // 创建PrintAttributes对象，指定纸张大小等打印设置
                            PrintAttributes newAttrib = new PrintAttributes.Builder()
                                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                    .setResolution(new PrintAttributes.Resolution("id", "print", 300, 300))
                                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                                    .build();

                            // 开始异步PDF生成
                            printSession.adapter.onStart();
                            // onStart followed by onLayout follows the print adapter's calling
                            // order, with A4, 300 by 300 dpi, colour and no margins passed as both
                            // the old and the new attributes. PrintLayoutCallback receives the
                            // layout result for the session, and any exception releases the
                            // session.
                            printSession.adapter.onLayout(newAttrib, newAttrib, new CancellationSignal(), new PrintLayoutCallback(printSession), new Bundle());
                        } catch (Exception ex) {
                            Log.d("PDF", "printPDFFile: " + ex.getMessage());
                            ex.printStackTrace();
                            printSession.release();
                        }
                        // The PDF path ends here; the code below runs only when printImg is true.
                        return;
                    }
                    // Screenshot capture targets the printer's WebView in scroll mode and reports
                    // back to a FilePathHandlerListener bound to the printer.
                    ScreenshotCapture.Builder builder = new ScreenshotCapture.Builder(printer.webView.getContext());
                    builder.targetView = printer.webView;
                    builder.scrollMode = true;
                    builder.callback = new FilePathHandlerListener(printer);
                    ScreenshotCapture screenshotCapture = new ScreenshotCapture(builder);
                    //检查参数
                    String checkResult = "";
                    // A missing context or target view is reported as message 100, with arg1 1001
                    // and the reason in obj, and capture stops.
                    if (screenshotCapture.context == null) {
                        checkResult = "context not null";
                    } else if (screenshotCapture.targetView == null) {
                        checkResult = "target view not null";
                    }
                    //显示错误信息
                    if (!TextUtils.isEmpty(checkResult)) {
                        Message errorMessage = screenshotCapture.handler.obtainMessage(100);
                        errorMessage.arg1 = 1001;
                        errorMessage.obj = checkResult;
                        screenshotCapture.handler.sendMessage(errorMessage);
                        return;
                    }
                    //开始截图
                    Log.d("j1.a", "------------ start screenshot ------------");
                    // Outside scroll mode, one bitmap of the visible area is copied, handed to
                    // onBitmapCaptured and sent as message 100 with arg1 left at 0.
                    if (!screenshotCapture.scrollMode) {
                        //不是滚动模式
                        Bitmap currentScreen = BitmapUtils.captureView(screenshotCapture.targetView);
                        Bitmap duplicate = BitmapUtils.copyBitmap(currentScreen);
                        screenshotCapture.onBitmapCaptured(duplicate);
                        Message completionMessage = screenshotCapture.handler.obtainMessage(100);
                        completionMessage.obj = duplicate;
                        screenshotCapture.handler.sendMessage(completionMessage);
                    } else {
                        //滚动模式
                        screenshotCapture.handler.obtainMessage(400).sendToTarget();
                        //先向上滚动
                        screenshotCapture.targetView.scrollTo(0, 0);
                        //计算总长度和滚动次数
                        screenshotCapture.targetView.measure(0, 0);
                        // Message 400 and the scroll to the top come before measuring; measure(0,
                        // 0) passes UNSPECIFIED specs, so the measured height is the full content
                        // height rather than the visible height.
                        screenshotCapture.measuredHeight = screenshotCapture.targetView.getMeasuredHeight();
                        // The visible height divides the content height below, so the view must
                        // already be laid out with a non-zero height.
                        screenshotCapture.viewHeight = screenshotCapture.targetView.getHeight();
                        //滚动次数
                        screenshotCapture.scrollCount = screenshotCapture.measuredHeight / screenshotCapture.viewHeight;
                        //剩余高度
                        screenshotCapture.remainHeight = screenshotCapture.measuredHeight - screenshotCapture.scrollCount * screenshotCapture.viewHeight;

                        // For example, content 2500 px tall in an 800 px view gives scrollCount 3
                        // and remainHeight 2500 - 3 * 800 = 100, the final partial strip.
                        Log.d("j1.a", "WebView内容高度: " + screenshotCapture.measuredHeight);
                        Log.d("j1.a", "WebView控件高度: " + screenshotCapture.viewHeight);
                        Log.d("j1.a", "WebView滚动次数: " + screenshotCapture.scrollCount);
                        Log.d("j1.a", "WebView剩余高度: " + screenshotCapture.remainHeight);

                        //滚动并截图
                        screenshotCapture.scrollRunnable = screenshotCapture.new ScrollRunnable();
                        // ScrollRunnable scrolls and captures on a new thread, so this handler
                        // returns at once instead of blocking the UI thread.
                        new Thread(screenshotCapture.scrollRunnable).start();
                    }
                }
                return;
            default:
                super.handleMessage(msg);
        }
    }
}
