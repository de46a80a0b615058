/*
 * Keeps the device's installed diagnostic software in line with two cloud sources, driven by
 * messages on the worker's handler: message 0 runs runSync(0), which fetches the diagnostic
 * configuration, and message 1 runs runSync(1), which fetches the UI control info. Start-up posts
 * step 1; a successful step 1 sets uiInfoLoaded and posts step 0, so a successful step 0
 * afterwards schedules nothing more. A failed call retries the same step after 10 s, and any step
 * waits in 3 s rounds until login has produced a result. Every software code the cloud names is
 * collected in hiddenSoftCodes, which both steps share.
 */
package app.diag;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import appcontext.AppContextHolder;

import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.dcloud.DiagConfigService;
import com.draronex.dcloud.UIControlService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.DiagConfigModel;
import com.draronex.dcloud.models.GetUIInfoParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIResult;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.WorkerMachine;
import com.draronex.settings.LoginState;

import java.util.ArrayList;
import java.util.List;

public final class DiagConfigSyncTask extends WorkerMachine {
    public DiagnosticAppManager appCore;
    /**
     * Codes named by either step; step 0 appends without checking for duplicates, step 1 only adds
     * codes not yet present.
     */
    public ArrayList hiddenSoftCodes;
    public boolean uiInfoLoaded;

    public LoginState settings;

    public DiagConfigSyncTask(DiagnosticAppManager appCore) {
        this.appCore = appCore;
        this.settings = appCore.clientConfig.loginState;
        this.hiddenSoftCodes = new ArrayList();
    }

    // step 0 applies the cloud diagnostic configuration, step 1 the hidden software list of the UI control info
    public final void runSync(int step) {
        OperatingResult ret;
        // Not logged in yet: re-posts the same step, so the task polls every 3 s until loginResult
        // is set.
        if (this.settings.loginResult == null) {
            this.sendDelayed(step, 3000);
        } else if (step == 0) {
            CallServiceParameter params = new CallServiceParameter();
            params.SessionID = settings.loginResult.SessionID;
            params.Content = "sn=" + settings.profile.getDeviceInfo().getSerialNo();
            params.CultureInfo = settings.profile.getDeviceInfo().getCulture();
            ret = new DiagConfigService(settings.profile.getServiceEndpoints().getCloudPadServiceUri()).queryDiagConfig(params);
            if (ret != null && ret.ErrorCode == 0) {
                List<DiagConfigModel> config = (List<DiagConfigModel>) ((StateResult) ret.Result).data;
                Log.d("DiagConfig", "get configuration succeed");
                if (config != null && config.size() > 0) {
                    for (DiagConfigModel model : config) {
                        this.hiddenSoftCodes.add(model.soft_code);
                        Log.d("DiagConfig", ">>>>>>>>>>>>>>>>>" + model.soft_code + ",oper_type>" + model.oper_type);
                        // A "delete" entry both uninstalls the package and drops it from the
                        // updater; any other oper_type than "delete" or "hide" is only recorded.
                        if (model.oper_type.equals("delete")) {
                            appCore.packageManager.uninstall(model.soft_code);
                            appCore.packageUpdaterManager.remove(model.soft_code);
                        } else if (model.oper_type.equals("hide")) {
                            appCore.packageCache.hidePackage(model.soft_code);
                        }
                    }
                    // The list is emptied once applied; the codes stay in hiddenSoftCodes.
                    config.clear();
                }
                // Step 1 normally runs first and sets the flag, so this posts step 1 only if step
                // 0 ran before it succeeded.
                if (!this.uiInfoLoaded) {
                    sendDelayed(1, 1000);
                }
            } else {
                sendDelayed(0, 10000);
            }
        } else {
            GetUIInfoParameter params = new GetUIInfoParameter();
            params.ProductSN = DeviceCompat.getSerialNo(AppContextHolder.getContext());
            params.Timestamp = System.currentTimeMillis();
            Log.d("DiagConfig", ">>>>>>>>hidePkgID>>>>>>>>> UIservice.getUIControlInfo");
            ret = new UIControlService(settings.profile.getServiceEndpoints().getCloudUpgradeServiceUri()).getUIInfo(params);
            if (ret != null && ret.ErrorCode == 0) {
                UIResult result = ((UIResult) ret.Result);
                List<String> hiddenSoftList = result.menuInfo.softwareUndisplayList;

                Log.d("DiagConfig", "get getUIControlInfo succeed");

                if (hiddenSoftList.size() > 0) {
                    for (String value : hiddenSoftList) {
                        // hidePackage still runs for codes already recorded, so a code from step 0
                        // is hidden again here.
                        if (!this.hiddenSoftCodes.contains(value)) {
                            this.hiddenSoftCodes.add(value);
                            Log.d("DiagConfig", ">>>>>>>>>>>>>>删除隐藏:" + value);
                        }
                        appCore.packageCache.hidePackage(value);
                    }
                }
                this.uiInfoLoaded = true;
                // Step 0 is posted even when step 0 already succeeded before, so the configuration
                // is applied again after the UI info arrives.
                sendDelayed(0, 1000);
            } else {
                sendDelayed(1, 10000);
            }
        }
    }

    @Override
    public final void onStartChecked() {
        try {
            super.onStartChecked();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Step 1 goes first, 200 ms after start, whether or not super.onStartChecked() threw.
        sendDelayed(1, 200);
    }

    @Override
    public final void processMessage(Message msg) {
        int what = msg.what;
        switch (what) {
            case 0:
                runSync(0);
                return;
            case 1:
                runSync(1);
                return;
            // Other message codes are ignored.
            default:
                return;
        }
    }

    public final void sendDelayed(int what, int delayed) {
        Handler handler = this.getHandlerOrNull();
        // Without a handler the message is dropped, so the retry chain ends here.
        if (handler == null)
            return;
        handler.sendEmptyMessageDelayed(what, delayed);
    }
}
