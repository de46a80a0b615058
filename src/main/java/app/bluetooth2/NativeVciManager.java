/*
 * Bridges the native diagnosis library to the channel selector. The constructor creates a
 * DiagnosticLoader, registers this object as its callback, hands the loader to MyExport as the
 * environment and passes the device type as the app name. Native firmware-upgrade progress
 * callbacks are fanned out to the selector's listeners, and stopping unregisters the callback.
 */
package app.bluetooth2;

import android.content.Context;

import app.loader.DiagnosticLoader;
import app.vci.ChannelSelector;
import com.draronex.diagnostic.common.DeviceCompat;
import com.ralmezo.platform.DiagnosisNativeCallback;
import com.ralmezo.platform.MyExport;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NativeVciManager extends ChannelSelector implements DiagnosisNativeCallback {

    public static NativeVciManager instance;

    /**
     * Listeners registered with the selector are cast to this type whenever progress is reported,
     * so each of them must implement it.
     */
    public interface FirmwareUpgradeListener extends ChannelSelector.SwitchListener {
        void onVCIFirmwareUpgradeProgressChanged(int progress);

        void onZooFirmwareUpgradeProgressChanged(int progress);
    }

    public DiagnosticLoader nativeBridge;

    public NativeVciManager(Context context) {
        super(context);

        // The loader has to exist before MyExport.setEnvironment, which receives it.
        this.nativeBridge = new DiagnosticLoader(context);
        this.nativeBridge.addCallback(this);

        MyExport.setEnvironment(nativeBridge);

        final AtomicBoolean running = new AtomicBoolean(false);

        MyExport.shareSetAppName(DeviceCompat.getDeviceType(context));

    }

    @Override
    public final void onStopChecked() {
        // Unregistering here ends native callbacks to this manager once it has stopped.
        state = 5;
        nativeBridge.removeCallback(this);
    }

    @Override
    public void onCloseDynamicLibraryCompleted() {
    }

    @Override
    public void onNativeMessagePrepared() {
    }

    @Override
    public void onZooFirmwareUpgradeProgressChanged(int percent) {
        // Holding lock keeps the listener list from changing during the loop. A listener that
        // throws is logged, and the rest still receive the percent.
        synchronized (lock) {
            for (@SuppressWarnings("unchecked") SwitchListener listener : (ArrayList<SwitchListener>) listeners) {
                FirmwareUpgradeListener l = (FirmwareUpgradeListener) listener;
                if (l != null) {
                    try {
                        l.onZooFirmwareUpgradeProgressChanged(percent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onVCIFirmwareUpgradeProgressChanged(int percent) {
        // The same fan-out as the zoo progress, for the VCI firmware, under the same lock.
        synchronized (lock) {
            for (@SuppressWarnings("unchecked") SwitchListener listener : (ArrayList<SwitchListener>) listeners) {
                FirmwareUpgradeListener l = (FirmwareUpgradeListener) listener;
                if (l != null) {
                    try {
                        l.onVCIFirmwareUpgradeProgressChanged(percent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
