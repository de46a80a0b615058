package lock;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import app.callback.ProgressCallback;

import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.device.attribute.ScreenReceiver;
import com.draronex.diagnostic.common.ToggleRunner;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wi-Fi lock을 획득하거나 해제한다.
 */
public final class WifiLockKeeper extends ToggleRunner implements ProgressCallback {
    public WifiManager.WifiLock wifiLock;

    /**
     * lockForceFlag starts false, so a progress value of 1 (screen off) does not acquire the lock
     * until the plugin sets lockForceFlag to true.
     */
    public WifiLockKeeper(DiagnosticAppManager diagnosticAppManager, ProgressCallback progressCallback) {
        super(0);
        this.app = diagnosticAppManager;
        this.listener = progressCallback;

        this.wifiManager = (WifiManager) diagnosticAppManager.context.
                getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        this.lockForceFlag = new AtomicBoolean(false);
    }

    public DiagnosticAppManager app;

    public WifiManager wifiManager;

    public ProgressCallback listener;

    public AtomicBoolean lockForceFlag;

    /* screen */
    public ScreenReceiver screenReceiver;

    @Override
    public final void onStartChecked() {
        this.screenReceiver = new ScreenReceiver();
        this.screenReceiver.listener = this;

        // Screen on/off broadcast receiver를 등록한다.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        // onStopChecked unregisters this same instance, so the two calls must stay paired.
        this.app.context.registerReceiver(this.screenReceiver, intentFilter);
    }

    @Override
    public final void onStopChecked() {
        this.app.context.unregisterReceiver(this.screenReceiver);
        releaseLock();
    }

    /** Releases the lock if it is held, and drops the instance. */
    private void releaseLock() {
        if (this.wifiLock != null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
            this.wifiLock = null;
        }
    }

    @Override
    public final void onProgress(int param) {
        // The lock is created lazily, and again after each release nulls it.
        if (this.wifiLock == null) this.wifiLock = wifiManager.createWifiLock("DRARONEX_LOCK");

        if (param == 1) {
            if (this.wifiLock != null && this.lockForceFlag.get()) {
                // Without reference counting, a single release frees the lock however many times it
                // was acquired.
                this.wifiLock.setReferenceCounted(false);
                this.wifiLock.acquire();
            }
        } else if (param == 0){
            // The lock is released only while it is not forced, and only if it is held. The
            // instance is then dropped.
            if(!this.lockForceFlag.get()){
                releaseLock();
            }
        }

        // Every progress value is forwarded to the listener, whether or not the lock changed.
        if (this.listener != null) {
            this.listener.onProgress(param);
        }
    }
}
