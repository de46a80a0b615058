/*
 * VIN scan channel: starting it resets the retry count and `active` flag and starts the timer
 * thread if none is running. It then posts a delayed timeout to `VinTimeoutHandler`, sets the
 * `VinScanner` log path and starts the scan task. Results arrive in `onVinReceived`, which either
 * reports the VIN as a code-3 notification or restarts the scan while retries remain.
 * `onScanFinished` sends code 2. Notifications go out through `sink.sender`. A normal stop calls
 * `VinScanner.stop()`, while a forced stop sets `active`, calls `stop()` and then
 * `VinScanner.stopLow()`.
 */
package app.zaldalin;

import android.content.Context;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.peldatix.vinscan.VinScanner;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import diag.handler.DiagUpdateNotifier;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import message.channel.Recyclable;
import vin.VinListener;
import vin.VinScanTask;

/**
 * 智能扫描通道
 *
 */
public final class VinScanChannel extends DummyChannel implements VinListener {
    /**
     * This is null whenever no timer is running; `stopTimeoutTimer` clears it and `onStartChecked`
     * recreates it.
     */
    public VinTimeoutHandler timeoutHandler;
    /**
     * A `HandlerThread` can be started only once, so `stopTimeoutTimer` replaces it with a fresh
     * unstarted thread.
     */
    public HandlerThread timerThread;
    /**
     * 重试次数：计数器
     */
    public int retryCount;
    /**
     * 活动标志：置位时忽略停止请求
     */
    public AtomicBoolean active;
    /**
     * 车辆扫描器
     */
    public VinScanTask scanner;
    /**
     * 车辆扫描日志路径
     */
    public String logPath;

    public VinScanChannel(
        final Context context,
        final long sessionId,
        final DiagnosticPackageInfo packageInfo,
        final EventExecutorGroup executor) {
        super(context, packageInfo, executor);
        
        this.sessionId = sessionId;
        this.active = new AtomicBoolean(false);
        this.scanner = new VinScanTask(context, packageInfo.getSelectedCulture(), this);
        this.timerThread = new HandlerThread("vintimer");
    }

    @Override
    public final void onMessage(final Recyclable message) {

    }

    @Override
    public final void onStop(final boolean forced) {
        // The forced path sets `active` before calling `stop()`. If `stop()` leads back into
        // `onStop`, that second call returns here at once. `active` is cleared again only in
        // `onStartChecked`.
        if (active.get()) {
            return;
        }
        if (scanner != null) {
            if (!forced) {
                VinScanner.stop();
            } else {
                active.set(true);
                stop();
                VinScanner.stopLow();
            }
        }
        Log.i("ZaldaLinVinScaner", "ZaldaLin(VinScaner) stopping " + (forced ? "forced" : "normal"));
    }

    @Override
    public final void onStartChecked() {
        // `retryCount` restarts at 0 on each start, and `onVinReceived` retries only while it is
        // above 0.
        retryCount = 0;
        active.set(false);
        super.onStartChecked();
        // The thread is started only when no handler exists. A restart without `stopTimeoutTimer`
        // in between reuses the running thread and handler.
        if (timeoutHandler == null) {
            // 设置90s的超时时间
            timerThread.start();
            timeoutHandler = new VinTimeoutHandler(this, timerThread.getLooper());
        }
        // `VinTimeoutHandler` ignores the message `what` value, so any delivered message acts as
        // the timeout; 90 * 1000 ms is 90 s.
        timeoutHandler.sendEmptyMessageDelayed(1987, 90 * 1000);
        VinScanner.setLogPath(logPath);
        scanner.start();
    }

    @Override
    public final void registerHandlers(HandlerChain handlerChain) {
        handlerChain.addHandler(new DiagUpdateNotifier());
    }

    @Override
    public final boolean logEvent(final String eventCode, final String eventStatistics) {
        Log.d("ZaldaLinVinScaner", eventCode + " " + eventStatistics);
        return false;
    }

    @Override
    public final void onVinReceived(final String VIN) {

        // If a result arrives after the channel stopped, it is reported as it stands and the timer
        // is cancelled.
        if (!isStarted()) {
            Log.d("ZaldaLinVinScaner", "vin scaned end when vm has stopped:" + VIN);
            stopTimeoutTimer();
            reportVin(VIN);
            return;
        }
        // 识别到的VIN不完整时按剩余次数重试。
        if ((!TextUtils.isEmpty(VIN) && (VIN.length() == 17))
                || (retryCount <= 0)) {
            Log.d("ZaldaLinVinScaner", "vin scaned out(or retry out):" + VIN);
            stopTimeoutTimer();
            reportVin(VIN);
            return;
        }

        Log.d("ZaldaLinVinScaner", "vin scan failed,try again...");
        retryCount--;
        // Checked again just before restarting, so the scan is not restarted on a channel that
        // stopped meanwhile.
        if (!isStarted()) {
            Log.d("ZaldaLinVinScaner", "vin scaned end when wanna try again:" + VIN);
            stopTimeoutTimer();
            reportVin(VIN);
            return;
        }
        scanner.start();
    }

    @Override
    public final void onScanFinished() {
        try {
            // Code 2 carries no VIN, so its message content is null.
            sendNotification(null, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * VIN识别反馈
     *
     * @param VIN VIN码
     * @return 未抛出异常时为true
     */
    public final boolean reportVin(final String VIN) {
        // This returns false only if `sendNotification` itself throws. Send failures are caught
        // inside it and still yield true.
        try {
            sendNotification(VIN, 3);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void sendNotification(final String VIN, final int code) {
        // An empty or null VIN stays zero bytes and is sent as null content. UTF-8 is always
        // supported in Java, so the catch is not expected to run.
        byte[] newVin = new byte[0];
        if (!TextUtils.isEmpty(VIN)) {
            try {
                newVin = VIN.getBytes("UTF-8");
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        final DummyDAVMNotification notification = DummyDAVMNotification.newInstance();
        notification.setAppId(packageInfo.getApplicationId());
        notification.setMessageTime(new Date());
        notification.setMessageType(121);
        notification.setMessageCode(code);

        if (newVin.length > 0) {
            notification.setMessageContent(newVin);
        } else {
            notification.setMessageContent(null);
        }

        try {
            // A null `sink` or a send error ends up in this catch and is only printed.
            sink.sender.send(notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is synchronized because it runs from scanner callbacks, and a second call returns at
     * the null check. `quit()` ends the looper, so the pending timeout message is never delivered.
     */
    public final synchronized void stopTimeoutTimer() {
        if (timeoutHandler == null) {
            return;
        }
        timerThread.quit();
        timerThread = new HandlerThread("vintimer");
        timeoutHandler = null;
        Log.d("ZaldaLinVinScaner", "vin scan timer thread stopped.");
    }
}
