/*
 * Runs a VCI firmware download on a worker and reports a numeric result to registered listeners. A
 * message with what 0 calls loadVciInformation to read the device's firmware version and type and
 * to find the matching local .bin file. It then forces the download through MyExport when that
 * file exists. The details are cached in vciInfo, and each request ends by notifying listeners and
 * stopping the worker.
 */
package firmwareupdate;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.vci.VCIInformation;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.WorkerMachine;
import com.ralmezo.platform.MyExport;

import appcontext.AppContextHolder;
import app.archive.FileUtils;
import app.loader.DiagnosticLoader;
import app.vci.Channel;
import app.vci.VciDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class FirmwareUpgrader extends WorkerMachine {

    public ArrayList listeners;
    public Context context;
    public DiagnosticAppManager appContext;
    /**
     * Cached VCI details, filled by loadVciInformation and read by processMessage.
     */
    public VCIInformation vciInfo;

    public FirmwareUpgrader(DiagnosticAppManager appContext) {
        this.listeners = new ArrayList();
        this.appContext = appContext;
        this.context = appContext.context;
    }

    /**
     * Synchronized so that concurrent callers share one detection pass and one vciInfo. The cached
     * object is returned early only when channels are active and vciFwVersion is above zero.
     * Otherwise it probes a tty and then USB, and fills the fields only if active channels were
     * listed before probing.
     */
    public final synchronized VCIInformation loadVciInformation() {
        VciDetector detector = this.appContext.vciConnector;
        List<Channel> channels = detector.getActiveChannels();
        if (channels != null) {
            if (channels.size() > 0) {
                if (!(this.vciInfo == null || this.vciInfo.vciFwVersion <= 0)) {
                    return this.vciInfo;
                }
            }
        }
        Channel channel = detector.detectTtyOnce();
        if (channel == null) {
            channel = detector.connectUsb(true);
        }
        if (this.vciInfo == null) {
            this.vciInfo = new VCIInformation();
        }
        if (channels != null) {
            if (channels.size() > 0) {
                // When neither probe returned a channel, setComm(0) is called before the version
                // and type are queried.
                if (channel == null) {
                    MyExport.setComm(0);
                }
                // Masked to the low 16 bits as unsigned; for example, a raw -1 becomes 65535.
                this.vciInfo.vciFwVersion = MyExport.shareGetVciVersion() & 65535;
                byte vciType = MyExport.shareGetVciType();
                this.vciInfo.vciType = vciType;
                // One package name uses a fixed file name. Otherwise the type byte becomes two
                // lowercase hex digits, so type 0x1A gives vci1a.bin.
                String fileName = AppContextHolder.getContext().getPackageName().equals("com.ralmezo.H6PROMaster") ? "xvci.bin" : String.format(Locale.ENGLISH, "vci%02x.bin", vciType & 255);
                String filePath = AppContextHolder.getContext().getFilesDir().getAbsolutePath() + "/bins/" + fileName;
                short localVersion = DiagnosticLoader.readVersionFromFile(fileName, filePath);
                this.vciInfo.vciLocalFilePath = filePath;
                this.vciInfo.localFwVersion = localVersion & 65535;
                // Drops the four-character ".bin" suffix, so vci1a.bin gives vci1a.
                this.vciInfo.vciName = fileName.substring(0, fileName.length() - 4);
                DeviceCompat.saveVciVersion(String.format("%02x", vciType), this.vciInfo.vciFwVersion, -1, -1);
            }
        }
        return this.vciInfo;
    }

    public final void notifyListeners(int result) {
        // The listeners lock is held for the whole notification pass.
        synchronized (this.listeners) {
            // One throwing listener does not stop the rest from being notified.
            // Over a copy: a listener may remove itself while it is told (the bridge does).
            for (ProgressListener listener : new ArrayList<ProgressListener>(this.listeners)) {
                try {
                    listener.onFirmwareUpgradeFinished(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Ends one upgrade request: the worker stops, and the next request starts it again.
     */
    public final void finishWork() {
        stop();
    }

    @Override
    public final void processMessage(Message message) {
        // Result codes: 1 means no active channel, 2 means no VCI name or no local file, 0 means
        // success and 3 means the download failed.
        if (message.what == 0) {
            List channels = this.appContext.vciConnector.getActiveChannels();
            int result = 1;
            if (channels == null || channels.size() == 0) {
                Log.e("FirmwareUpgradeManager", "download vci firmware failed, code: " + result);
            } else {
                this.loadVciInformation();
                result = 2;
                if (!(this.vciInfo == null || TextUtils.isEmpty(this.vciInfo.vciName))) {
                    String serialNo = DeviceCompat.getSerialNo(this.context);
                    if (!FileUtils.isPathExists(this.vciInfo.vciLocalFilePath)) {
                        MyExport.setDownloadFirmwareState(serialNo, false);
                    } else {
                        result = 0;
                    }

                    // 下载固件
                    if (result == 0) {
                        // The download state is cleared before the forced download and then set to
                        // its outcome.
                        MyExport.setDownloadFirmwareState(serialNo, false);
                        boolean downloaded = MyExport.shareForceDownloadVci(this.vciInfo.vciType, this.vciInfo.vciLocalFilePath);
                        MyExport.setDownloadFirmwareState(serialNo, downloaded);
                        if (!downloaded) {
                            result = 3;
                            Log.e("FirmwareUpgradeManager", "download vci firmware failed, code: " + result);
                        }
                    } else {
                        Log.e("FirmwareUpgradeManager", "download vci firmware failed, code: " + result);
                    }
                }
            }
            // Every path of a what-0 message reaches this point, so listeners hear failures too
            // and the worker always stops.
            notifyListeners(result);
            finishWork();
        }
    }
}
