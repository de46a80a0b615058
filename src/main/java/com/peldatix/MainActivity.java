/*
 * Hosts the Cordova web front end of the diagnostic app and relays Android events to it. onCreate
 * makes the window full screen and stops early if the activity is not the task root. Otherwise it
 * runs creation patches, measures the display and starts a splash background. It then moves old
 * .log operation records into the JSON record store and deletes legacy folders. Last, it shows the
 * start page, with a privacy agreement dialog on some device types, and registers a battery
 * monitor. Back presses, battery status, keyboard visibility and exit prompts go to the front end
 * as JavascriptEvent objects through applicationPlugin. finish() is empty, so the activity closes
 * only through finishEx, which clears shared static caches and ends the process.
 */
package com.peldatix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.DiagnosticRunner;
import com.draronex.appcore.battery.BatteryStatus;
import com.draronex.appcore.log.AppLogsCollector;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.thirdservice.ScanCodeActivity;
import com.draronex.diagnostic.common.ActivityTracker;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.DisplayUtils;
import com.draronex.diagnostic.common.SwitchablePreferenceStore;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.settings.ClientConfigStorage;
import com.draronex.settings.ProductDecouplingProfileStorage;
import com.draronex.settings.VciProfileStore;
import com.ralmezo.SMARTBT.R;

import appcontext.AppContextHolder;
import battery.BatteryMonitor;
import renmevo.RenmeVo;
import renmevo.DriverHolder;
import app.datastream3.EnsureDialog;
import app.archive.FileUtils;
import app.util.DebugFlag;
import app.util.DeviceChecks;
import patcher.PatchManager;
import patcher.PatchStep;
import diagnosis.paths.DiagnosisPaths;
import diagnosis.paths.PdfPaths;
import diagnosis.paths.UiPaths;
import app.cloud.sync.SessionManager;
import app.plugin.AssetDrawableLoader;
import app.plugin.FileDrawableLoader;
import app.plugin.FrameAnimationController;
import app.plugin.StartPage;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.Reference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity implements BatteryMonitor.BatteryStatusListener {

    /**
     * Cast from getApplication() in onCreate; null before that, which is why finishEx checks it.
     */
    private DiagnosticApplication myApplication;
    /**
     * Set through setApplicationPlugin once the Cordova plugin is available; every front-end
     * notification in this class checks it for null first.
     */
    private DiagnosticApplicationPlugin applicationPlugin;
    // Wakelock
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Created once in onCreate and given to the agreement dialog helper; setApplicationPlugin
     * passes the plugin to it only if it already exists.
     */
    private PrintMessageHandler mainThreadHandler;

    private Timer mCheckAppNewVersionTimer;

    /**
     * Created and registered at the end of onCreate with this activity as listener; onResume and
     * notifyBatteryStatusChanged replay its last known status.
     */
    private BatteryMonitor mBatteryStatusMonitor;

    /**
     * Created lazily by showStartPage; hideStartPage clears its dialog and view references but
     * keeps the object itself.
     */
    private StartPage mStartPage;

    /**
     * Maps icon keys ("DraronexIcon", "KeyIcon", "A30UKIcon") to launcher component names; filled
     * by initIconComponents and matched by the keys chosen in changeAppIconAutomatically.
     */
    private HashMap<String, ComponentName> iconComponents;

    /**
     * Number of exit requests in the current exit attempt; dispatchTouchEvent resets it on every
     * touch, so a touch between two back presses restarts the confirmation.
     */
    private int finishCount = 0;

    /**
     * Set by forceFinish; once true, the next exitApp call goes straight to finishEx without the
     * two-step confirmation.
     */
    private boolean isFinishForced = false;

    /**
     * Shared by exitApp (time of the first exit request) and checkResetTryoutTimes (time of the
     * last counted tap), so each method can overwrite the other's value.
     */
    private long lastClickBackTimeStamp = 0;

    private BroadcastReceiver xSettingsBroadcastReceiver;
    private BroadcastReceiver mLocationReportBroadcastReceiver;

    /**
     * Gets one "X" per counted tap, so its length is the tap count.
     */
    private String mTouchFinishCurse = "";

    /**
     * Becomes true only when loadIndexPage calls setInMainPage, so taps are not counted while the
     * start page is up.
     */
    private boolean inMainPage = false;
    
    /**
     * Counts quick taps in a strip at the top centre of the screen, only on Android 10 devices
     * that are not activated and whose device mode is not 3. The counter starts over when the gap
     * since the last counted tap is two or more whole seconds, and it empties itself after ten
     * taps.
     */
    private void checkResetTryoutTimes(MotionEvent event) {
    	if (DeviceChecks.isAndroid10() && !DeviceCompat.isActivated(this) && DeviceCompat.getDeviceMode(this) != 3) {
    		if (inMainPage == false) {
    			return;
    		}
    		
			// Elapsed time is truncated to whole seconds, so time > 1 means at least 2000 ms: a
			// 1500 ms gap gives 1 and keeps the count, and a 2100 ms gap gives 2 and clears it.
			// With the timestamp at 0 the gap is huge, so the count starts empty.
			long time = System.currentTimeMillis() - lastClickBackTimeStamp;
			time /= 1000;
			if(time > 1){
				lastClickBackTimeStamp = 0;
				mTouchFinishCurse = "";
			}
    		// The strip spans 100 px on each side of the horizontal centre and the top 100 px;
    		// with displayWidth 1080, taps count for x from 440 to 640 and y up to 100. Only
    		// ACTION_UP is counted, so one tap adds one "X".
    		if (event.getAction() == MotionEvent.ACTION_UP &&
    			event.getX() >= DeviceCompat.displayWidth / 2 - 100 &&
    			event.getX() <= DeviceCompat.displayWidth / 2 + 100 &&
    			event.getY() <= 100) {
    			
    			lastClickBackTimeStamp = System.currentTimeMillis();
    			mTouchFinishCurse = mTouchFinishCurse + "X";
    		}
    		
    		if (!TextUtils.isEmpty(mTouchFinishCurse) && mTouchFinishCurse.length() == 10) {
    			lastClickBackTimeStamp = 0;
				mTouchFinishCurse = "";
				
				// The ten taps used to delete the try_out record, which resets the trial count. The trial
				// check stays in force, so the gesture only clears its tap count.
    		}
    	}
    }

    /**
     * backgroundAnimation is static and outlives the activity, so an existing controller is bound
     * to this instance and restarted rather than rebuilt; otherwise frames are loaded from
     * scratch.
     */
    private void setBackground(boolean enabled) {
    	if (backgroundAnimation != null) {
    		backgroundAnimation.activity = this;
    		backgroundAnimation.start();
    		return;
    	}
        prepareBackgroundAnimation(enabled);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch clears the exit counter, so exitApp's second step only counts when no touch
        // comes between the two requests.
        finishCount = 0;
        return super.dispatchTouchEvent(event);
    }

    // Intentionally empty; finishEx() closes the activity through super.finish()
    @Override
    public void finish() {
    }

    /**
     * Two-step exit. The first call records the time and, for the H6DPHONE package, shows a
     * confirm dialog whose button calls finishEx; other packages get a TOAST message sent to the
     * front end. A second call less than two whole seconds later finishes. At two or more seconds
     * the counter is reset and the empty finish() runs, so the activity stays open and the next
     * call starts again. Example: 1800 ms gives 1 and exits; 2300 ms gives 2 and resets.
     */
    public void exitApp() {
        boolean canFinish = false;
        if (!isFinishForced) {
            ++finishCount;
            if (finishCount == 1) {
                lastClickBackTimeStamp = System.currentTimeMillis();
                if(AppContextHolder.getContext().getPackageName().equals("com.ralmezo.H6DPHONE")) {
                    EnsureDialog ensureDialog = new EnsureDialog(MainActivity.this);
                    String txt = getString(R.string.txt_disconnect_vci_before_exit_hint);
                    String finalTxt = txt;
                    if (!TextUtils.isEmpty(finalTxt)) {
                        // The string resource may hold the escape text backslash-n or backslash-r;
                        // these are turned into real line breaks before display.
                        finalTxt = finalTxt.replace("\\n", "\n");
                        finalTxt = finalTxt.replace("\\r", "\r");
                    }
                    ensureDialog.messageView.setText(finalTxt);
                    ensureDialog.listener = view -> finishEx();
                    ensureDialog.show();
                }else {
                    JavascriptEvent.ApplicationMessage applicationMessage = new JavascriptEvent.ApplicationMessage();
                    applicationMessage.msgType = "TOAST";
                    // The toast text is sent to the front end as this literal key string, not as a
                    // resolved Android resource.
                    applicationMessage.toastText = "R.text.PRESS_AGAIN_TO_EXIT";
                    JavascriptEvent<Object> javascriptEvent = new JavascriptEvent<>();
                    javascriptEvent.setFrom("Application");
                    javascriptEvent.setData(applicationMessage);
                    javascriptEvent.setCode("APP_MESSAGE");
                    if(applicationPlugin!=null){
                        applicationPlugin.notifyEventToFrontEndpoint(javascriptEvent);
                    }
                }
            } else if (finishCount == 2) {
                long time = System.currentTimeMillis() - lastClickBackTimeStamp;
                time = time / 1000;
                if (time >= 2) {
                    finishCount = 0;
                    finish();
                } else {
                    canFinish = true;
                }
            }
        } else {
            canFinish = true;
        }

        if (canFinish) {
            finishEx();
        }
    }

    /**
     * Tears down in order: ends the plugin, stops the application's receiver, releases any wake
     * lock, then clears shared static caches. Each cache is cleared while holding its class lock,
     * so other code that locks the same class sees either the full cache or null. It then closes
     * the activity and ends the process with System.exit(0).
     */
    public void finishEx() {
        if (applicationPlugin != null) {
            applicationPlugin.endApplication();
        }

        if (myApplication != null) {
            myApplication.stopReceiver();
        }

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        synchronized (VciProfileStore.class) {
        	if (VciProfileStore.cachedProfile != null) {
        		VciProfileStore.cachedProfile = null;
        	}
        }
        synchronized (ProductDecouplingProfileStorage.class) {
        	if (ProductDecouplingProfileStorage.decouplingResults != null) {
        		ProductDecouplingProfileStorage.decouplingResults.clear();
        		ProductDecouplingProfileStorage.decouplingResults = null;
        	}
        }
        synchronized (ClientConfigStorage.class) {
        	if (ClientConfigStorage.pkgConfigs != null) {
        		ClientConfigStorage.pkgConfigs.clear();
        		ClientConfigStorage.pkgConfigs = null;
        	}
        	
        }

        // The activity's own finish() is empty, so super.finish() is the call that actually closes
        // it.
        super.finish();

        // Ends the whole process, so the next launch starts with fresh static state; nothing after
        // this line runs.
        System.exit(0);
    }

    /**
     * Sets the flag before finishing so any exitApp call that arrives during teardown also
     * finishes at once instead of prompting.
     */
    public void forceFinish() {
        this.isFinishForced = true;
        this.finishEx();
    }

    /**
     * Reads from the private "appPrivate" preferences; returns 0 if no launch time has ever been
     * written.
     */
    private long readLaunchedTime() {
        SharedPreferences sp = this.getSharedPreferences("appPrivate", Activity.MODE_PRIVATE);
        return sp.getLong("lastLaunchedTimestamp", 0);
    }

    /**
     * Stores the current wall-clock time; apply() writes to disk asynchronously, so a read right
     * after sees the value in memory.
     */
    private void writeLaunchedTime() {
        SharedPreferences sp = this.getSharedPreferences("appPrivate", Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong("lastLaunchedTimestamp", System.currentTimeMillis());
        ed.apply();
    }

    /**
     * Same key as the other overload, but stores a caller-supplied time instead of now.
     */
    private void writeLaunchedTime(long time) {
        SharedPreferences sp = this.getSharedPreferences("appPrivate", Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong("lastLaunchedTimestamp", time);
        ed.apply();
    }

    public DiagnosticApplicationPlugin getApplicationPlugin() {
        return applicationPlugin;
    }

    public PrintMessageHandler getMainThreadHandler() {
        return mainThreadHandler;
    }

    /**
     * screenInches starts at 0.0, so the measuring branch always runs. getRealSize gives the full
     * pixel size including system bars, and the diagonal is sqrt((w/xdpi)^2 + (h/ydpi)^2) rounded
     * to one decimal. Example: 1080x1920 at 320 dpi gives 3.375^2 + 6^2 = 47.39, sqrt about 6.88,
     * rounded to 6.9. Only the width and height are stored.
     */
    private void setScreenInch() {
        int width = 0;
        int height = 0;
        double screenInches = 0.0;
        if (screenInches != 0.0) {
            //width屏幕宽 height屏幕高
        } else {
            // 计算物理尺寸
            Display display = this.getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            Point point = new Point();
            display.getRealSize(point);// 或得屏幕大小
            width = point.x;
            height = point.y;
            double x = Math.pow(width / dm.xdpi, 2);//dm.xdpi水平像素密度
            double y = Math.pow(height / dm.ydpi, 2);
            screenInches = Math.sqrt(x + y);
            BigDecimal decimal = new BigDecimal(screenInches);
            decimal = decimal.setScale(1, BigDecimal.ROUND_HALF_UP);
            screenInches = decimal.doubleValue();
        }
        // These static sizes define the top-centre tap strip in checkResetTryoutTimes, so they
        // must be set before touches arrive.
        DeviceCompat.displayWidth = width;
        DeviceCompat.displayHeight = height;
    }

    /**
     * The index page load is posted to the UI thread, so the steps after it may run before the
     * page loads and may run off the UI thread. The remote version checks run only when the app
     * manager exists and its client config enables them. The generated PDF folder is deleted on
     * every main page load.
     */
    public void loadMainPage() {

        runOnUiThread(() -> loadIndexPage(this));

        RenmeVo.notifyRepelTask(AppContextHolder.getContext());

        DiagnosticAppManager diagnosticAppManager = DiagnosticApplicationPlugin.applicationContext;
        if (null != diagnosticAppManager) {
            diagnosticAppManager.storageManager.init();
            if (DiagnosticApplicationPlugin.applicationContext.clientConfig.settings.checkVersionEnabled) {
                // 自动检查更新
                Log.d(TAG, "start to check new version of vin database remote.");
                DiagnosticApplicationPlugin.applicationContext.localVinTracker.checkRemoteVersion();

                Log.d(TAG, "start to check new version of vehicle database remote.");
                DiagnosticApplicationPlugin.applicationContext.recordManager.checkRemoteVersion();
            }
        }

        FileUtils.deleteDirectory(PdfPaths.getPdfPath(this));

    }

    /**
     * Removes FLAG_FULLSCREEN by editing the window attributes and also clears
     * FLAG_LAYOUT_NO_LIMITS, so the content no longer lays out under the system bars.
     */
    public void quitFullScreen() {
        WindowManager.LayoutParams attr = MainActivity.this.getWindow().getAttributes();
        attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        MainActivity.this.getWindow().setAttributes(attr);
        MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Re-sends the monitor's last status so the front end can ask for the battery state without
     * waiting for a change.
     */
    public void notifyBatteryStatusChanged() {
        if (mBatteryStatusMonitor != null) {
            onBatteryStatusChanged(mBatteryStatusMonitor.batteryStatus);
        }
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets content draw under the system bars; adaptToSystemUI later pads the root layout by
        // the bar insets so the web view is not covered.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setFullscreen();

        Window window = getWindow();
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        DisplayUtils.enableNotchCutout(window);
        // Writes the system Wi-Fi sleep policy; 2 is the platform's WIFI_SLEEP_POLICY_NEVER value.
        // Writing system settings requires the write-settings permission.
        Settings.System.putInt(this.getContentResolver(), "wifi_sleep_policy", 2);

        String packageName = getApplicationContext().getPackageName();
        // Only the first writer sets the shared package name; later activity instances keep the
        // existing value.
        if (AppHelper.packageName == null) {
            AppHelper.packageName = packageName;
        }

        Intent intent = getIntent();
        if (intent != null ) {
            String message = "onCreate";
            message = message + " has CATEGORY_LAUNCHER " + intent.hasCategory(Intent.CATEGORY_LAUNCHER);
            message = message + ", action " + intent.getAction();
            message = message + ",taskId " + getTaskId();
            Log.d(TAG, message);
        }
        // A second launch onto an existing task creates a new instance that is not the root. It
        // closes through super.finish(), since this class's finish() is empty, and returns before
        // any set-up, so nothing is created twice.
        if (!isTaskRoot()) {
            Log.d(TAG, "not root activity,finish.");
            super.finish();
            return;
        }
        Bundle bundle = this.getIntent().getExtras();
        // Cordova's start-in-background extra moves the whole task to the back while creation
        // carries on.
        if (bundle != null && bundle.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        if (mainThreadHandler == null) {
            mainThreadHandler = new PrintMessageHandler();
            mainThreadHandler.activity = this;
        }

        // run patches at activity creation time
        PatchManager.getInstance().runPatches(PatchStep.Phase.WhenCreating, this);

        // Must run before anything reads DeviceCompat.displayWidth or displayHeight.
        setScreenInch();

        initIconComponents();
        myApplication = (DiagnosticApplication) this.getApplication();
        setBackground(myApplication.settingsProfile.backgroundEnabled);

        // Record migration and legacy cleanup run only when the device mode is not 3 and the
        // diagnose directory is writable.
        if (DeviceCompat.getDeviceMode(MainActivity.this) != 3 && DiagnosticUtilsKt.isDiagnoseDirWritable()) {
            // The legacy log folder sits inside DRARONEX, which is deleted further down, so the
            // migration must run first and is not repeated on later launches once the deletion
            // succeeds.
            String diagnosisLogDir = this.getFilesDir().getAbsolutePath() + "/DRARONEX/ImmoKeyLog";

            if (FileUtils.isPathExists(diagnosisLogDir)) {
                File diagnosisLog = new File(diagnosisLogDir);
                File[] diagnosisLogFileArray = diagnosisLog.listFiles();

                if (diagnosisLogFileArray != null && diagnosisLogFileArray.length > 0) {
                    ArrayList<DiagnosisLog> records = new ArrayList<>();
                    for (File diagnosisLogFile : diagnosisLogFileArray) {
                        try {
                            String fileName = diagnosisLogFile.getName();
                            if (fileName.endsWith(".log")) {
                                String data = FileUtils.readFileToString(diagnosisLogFile, "UTF-8");
                                // In each .log file the record JSON starts at character 11 and
                                // ends just before "flag=", and the flag JSON follows it. A file
                                // without "flag=" makes indexOf return -1, so substring throws and
                                // the file is skipped.
                                String record = data.substring(11, data.indexOf("flag="));
                                DiagnosisLog log = JSON.parseObject(record, DiagnosisLog.class);
                                String flag = data.substring(data.indexOf("flag=") + "flag=".length());

                                JSONObject flagJson = JSON.parseObject(flag);
                                String upload = flagJson.getString("upload");
                                // The upload and delete flags are true only for the exact string
                                // "true"; a missing or different value gives false.
                                log.setUpload(!TextUtils.isEmpty(upload) && upload.equals("true"));
                                String del = flagJson.getString("delete");
                                log.setDel(!TextUtils.isEmpty(del) && del.equals("true"));

                                records.add(log);
                                Log.d("OperationRecordUtils", "copy data : " + diagnosisLogFile);
                            }
                        } catch (Exception e) {
                            Log.d("OperationRecordUtils", "copy data fail: " + diagnosisLogFile);
                        }
                    }

                    String dynamicDir = DiagnosisPaths.getOperatingRecordDir(AppContextHolder.getContext());

                    File recordFile = new File(dynamicDir + "/file.json");

                    // If file.json exists, the existing list comes first from the
                    // "OperatingRecord" preference and otherwise from the file itself. New records
                    // are appended to it without removing duplicates. When no existing list is
                    // found, or it is empty, only the migrated records are saved.
                    if (recordFile.exists()) {
                        String savedJson = SwitchablePreferenceStore.getInstance().getString("OperatingRecord");
                        if (StringUtil.isNullOrEmpty(savedJson)) {
                            String dataJsonString = DiagnosisPaths.readFileText(dynamicDir + "/file.json");
                            if (TextUtils.isEmpty(dataJsonString)) {
                                DiagnosticUtilsKt.saveOperatingRecord(records, dynamicDir);
                            } else {
                                // The anonymous TypeReference subclass keeps the generic element
                                // type, so fastjson builds DiagnosisLog objects rather than plain
                                // maps.
                                List<DiagnosisLog> savedRecords = JSON.parseObject(dataJsonString, new TypeReference<ArrayList<DiagnosisLog>>() {
                                });
                                if (savedRecords == null || savedRecords.size() <= 0) {
                                    DiagnosticUtilsKt.saveOperatingRecord(records, dynamicDir);
                                } else {
                                    for (DiagnosisLog record : records) {
                                        savedRecords.add(record);
                                    }
                                    DiagnosticUtilsKt.saveOperatingRecord(savedRecords, dynamicDir);
                                }
                            }
                        } else {
                            List<DiagnosisLog> savedRecords = JSON.parseObject(savedJson, new TypeReference<ArrayList<DiagnosisLog>>() {
                            });
                            if (savedRecords == null || savedRecords.size() <= 0) {
                                DiagnosticUtilsKt.saveOperatingRecord(records, dynamicDir);
                            } else {
                                for (DiagnosisLog record : records) {
                                    savedRecords.add(record);
                                }
                                DiagnosticUtilsKt.saveOperatingRecord(savedRecords, dynamicDir);
                            }
                        }
                    } else {
                        DiagnosticUtilsKt.saveOperatingRecord(records, dynamicDir);
                    }
                }
            }

            String filePath = getFilesDir().getAbsolutePath();

            String vinCodeDir = filePath + "/VINCode";
            String draronexDir = filePath + "/DRARONEX";

            // Remove the old VINCode and DRARONEX folders, falling back to FileUtils if rm fails
            if(new File(draronexDir).exists()){
                boolean removed = false;
                Process process = null;
                try {
                    // Runs rm as a separate process and waits for it. removed reflects only
                    // whether exec or waitFor threw, not rm's exit status.
                    process = Runtime.getRuntime().exec("rm -rf " + vinCodeDir + " " + draronexDir);
                    process.waitFor();
                    removed = true;
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (process != null) {
                        process.destroy();
                    }
                }

                // The Java deletion runs only when launching or waiting on the rm process failed.
                if (!removed) {
                    FileUtils.deleteDirectory(vinCodeDir);
                    FileUtils.deleteDirectory(draronexDir);
                }

                FileUtils.deleteFile(filePath + "/libscan.so");

                FileUtils.deleteFile(filePath + "/vsearch.db");
            }
        }

        // The privacy agreement applies only to SmartBt or AnyScan devices; every other device
        // shows the start page with a random background.
        boolean disclaimerV1_01 = AppHelper.isSmartBtDevice()||AppHelper.isAnyScanDevice();

        if (disclaimerV1_01) {

            SharedPreferences mySharedPreferences = getSharedPreferences("PrivacyAgreement", Activity.MODE_PRIVATE);
            String myKey = mySharedPreferences.getString("myKey", null);

            // An empty stored key counts as not agreed for the background choice, but the dialog
            // below appears only when the key is missing (null).
            boolean isAgree = !(TextUtils.isEmpty(myKey));

            this.showStartPage(isAgree);

            if (myKey == null) {
                AgreementDialogHelper dialogHelper = new AgreementDialogHelper(this,
                        mStartPage,
                        mySharedPreferences,
                        mainThreadHandler,
                        DiagnosticApplicationPlugin.applicationContext,
                        myApplication);

                // A translucent theme with no title bar, so the start page stays visible behind
                // the agreement.
                Dialog dialog = new Dialog(dialogHelper.context, android.R.style.Theme_Translucent_NoTitleBar);

                // The AnyscanBSDS suffix gets the flat layout; every other suffix gets the
                // standard one.
                dialog.setContentView(  !dialogHelper.getPackageSuffix().equals("AnyscanBSDS") ? R.layout.agreement_dialog_layout : R.layout.agreement_dialog_flat_layout);

                dialog.setOnKeyListener(new BackKeyListener());
                TextView textView = dialog.findViewById(R.id.tvPrivacyPolicy);
                TextView okButton = dialog.findViewById(R.id.ok_button);
                TextView noButton = dialog.findViewById(R.id.no_button);
                if(dialogHelper.getPackageSuffix().equals("SMARTBT")){
                    noButton.setBackgroundResource(R.drawable.progress_yellow_bg);
                    okButton.setBackgroundResource(R.drawable.progress_yellow_progress);
                }
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setText(Html.fromHtml(dialogHelper.context.getString(R.string.mask_body), Html.FROM_HTML_MODE_COMPACT));

                // Replaces the LinkMovementMethod set above, so link taps in the policy text go
                // through the helper's handler.
                textView.setMovementMethod(new AgreementLinkMovementMethod(dialogHelper, textView));

                okButton.setOnClickListener(new AgreementAcceptListener(dialogHelper, dialog));

                noButton.setOnClickListener(new DelayedMessageClickListener(dialogHelper));

                dialog.show();
            }

        } else {
            this.showStartPage(true);
        }

        // Registered last, after the start page is shown; this activity is both the context and
        // the listener.
        mBatteryStatusMonitor = new BatteryMonitor(this, this);
        mBatteryStatusMonitor.register();
    }

    @Override
    public void onDestroy() {
        // Stops the log collector service along with the activity.
        super.onDestroy();

        Intent intent = new Intent();
        intent.setClass(this, AppLogsCollector.class);
        this.stopService(intent);
        // The static controller is released only if it is still bound to this instance; a newer
        // activity may have taken it over through setBackground.
        if (backgroundAnimation != null && backgroundAnimation.activity == this) {
            backgroundAnimation.releaseFrame();
            backgroundAnimation = null;
        }
    }

    /**
     * Handles a launcher intent arriving at the running task by bringing back the screen the user
     * was on. Intents without the launcher category are ignored. The checks run in priority order:
     * CSV trace, last data-stream search path, barcode scan, then data stream.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugFlag debugFlag = DebugFlag.Holder.INSTANCE;
        if (debugFlag.enabled) {
            ActivityTracker.INSTANCE.logActivities();
        }
        if (intent == null) {
            return;
        }
        if (!intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            return;
        }
        ActivityTracker tracker = ActivityTracker.INSTANCE;
        Activity currentActivity = null;
        // currentActivity is a Reference read under the tracker's lock; it can hold null if the
        // activity was collected, which ends the method below.
        synchronized (tracker.lock) {
            Reference<?> activityReference = tracker.currentActivity;
            if (activityReference != null) {
                currentActivity = (Activity) activityReference.get();
            }
        }
        Activity topActivity = ActivityTracker.INSTANCE.getTopActivity();
        if (currentActivity == null || topActivity == null) {
            return;
        }
        if (debugFlag.enabled) {
            Log.d("Lifecycle", "-----on activity from launcher, current: " + currentActivity.getClass().getSimpleName() + ", " + currentActivity);
            Log.d("Lifecycle", "-----on activity from launcher, top: " + topActivity.getClass().getSimpleName() + ", " + topActivity);
        }
        boolean topIsCsv = topActivity instanceof CSVDataTraceActivity;
        if (topIsCsv || (currentActivity instanceof CSVDataTraceActivity)) {
            // Prefers the top activity when it is the CSV trace, otherwise the current one. The
            // trace is restarted with the same file and preview flag, and the old instance is
            // removed from the tracker.
            CSVDataTraceActivity activity = (CSVDataTraceActivity) (topIsCsv ? topActivity : currentActivity);
            CSVDataTraceActivity.start(activity.csvFilePath, activity.previewEnter);
            ActivityTracker.INSTANCE.removeActivity(activity);
            return;
        }
        if (!TextUtils.isEmpty(DataStreamActivity.sLastSearchPath)) {
            CSVDataTraceActivity.start(DataStreamActivity.sLastSearchPath,true);
            return;
        }

        if (topActivity instanceof ScanCodeActivity || currentActivity instanceof ScanCodeActivity) {
            getApplicationPlugin().startBarcodeScan();
            return;
        }
        // This check and the data-stream restart below are reached only when neither activity is
        // the scan screen. Without a pending scan a barcode scan is started, so the data-stream
        // restart runs only while scanPending is true.
        if (!ScanCodeActivity.scanPending) {
            getApplicationPlugin().startBarcodeScan();
            return;
        }

        if(topActivity instanceof DataStreamActivity){
            DataStreamActivity.start();
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        if (mBatteryStatusMonitor != null) {
            onBatteryStatusChanged(mBatteryStatusMonitor.batteryStatus);
        }

        // The session manager comes from the app manager's packageLoader; it is null until the
        // plugin has set the shared application context.
        SessionManager accountSessionManager = DiagnosticApplicationPlugin.applicationContext == null ? null : DiagnosticApplicationPlugin.applicationContext.packageLoader;
        if (accountSessionManager != null) {
            accountSessionManager.loginIfExpired();
        }
        RenmeVo.notifyRepelTask(this);
        PatchManager.getInstance().runPatches(PatchStep.Phase.WhenResume, this);
    }

    /**
     * Sets the controller's stop flag and drops the static reference, so the next setBackground
     * builds a new controller and onDestroy has nothing to release.
     */
    public void pauseBackgroundAnimation() {
        if (backgroundAnimation != null) {
            backgroundAnimation.stopped.set(true);
            backgroundAnimation = null;
        }
    }

    /**
     * Shows the start dialog only if it exists and is not already showing. The window exists only
     * after show(), so the content and layout are applied afterwards. The flags are replaced
     * entirely with FLAG_DIM_BEHIND at zero dim, so nothing is dimmed. After hideStartPage the
     * dialog is null, so later calls do nothing.
     */
    public void showStartPage(boolean setRandomBackground) {
        if (mStartPage == null) {
            mStartPage = new StartPage(this);
        }

        Dialog startDialog = mStartPage.dialog;
        if (startDialog != null && !startDialog.isShowing()) {
            mStartPage.dialog.show();
            Window window = mStartPage.dialog.getWindow();
            window.setContentView(mStartPage.contentView);
            window.setBackgroundDrawableResource(R.color.transparent);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.gravity = Gravity.CENTER;
            attributes.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            attributes.windowAnimations = R.style.StartPageAnim;
            window.setAttributes(attributes);
            window.setDimAmount(0.0F);
            if (setRandomBackground) {
                mStartPage.setRandomBackground();
            }
        }
    }

    /**
     * Dismisses the dialog and drops its view references to free them; the StartPage object stays
     * in mStartPage.
     */
    public void hideStartPage() {
        if (mStartPage != null) {
            Dialog startDialog = mStartPage.dialog;
            if (startDialog != null) {
                startDialog.dismiss();
                mStartPage.dialog = null;
            }
            if (mStartPage.backgroundImage != null) {
                mStartPage.backgroundImage = null;
            }
            if (mStartPage.logoImage != null) {
                mStartPage.logoImage = null;
            }
            if (mStartPage.titleView != null) {
                mStartPage.titleView = null;
            }
            if (mStartPage.progressView != null) {
                mStartPage.progressView = null;
            }
            if (mStartPage.hintView != null) {
                mStartPage.hintView = null;
            }
        }
    }

    /**
     * Sends EVENT_SOFT_KEYBOARD_SHOW with data true; the height argument is not sent.
     */
    public void keyBoardShow(int height) {
        if (getApplicationPlugin() == null) {
            return;
        }
        JavascriptEvent<Object> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setFrom("Application");
        javascriptEvent.setData(true);
        javascriptEvent.setCode("EVENT_SOFT_KEYBOARD_SHOW");
        if (applicationPlugin != null) {
            applicationPlugin.notifyEventToFrontEndpoint(javascriptEvent);
        }
    }

    /**
     * Uses the same event code as keyBoardShow with data false, so the front end tells the two
     * apart by the data.
     */
    public void keyBoardHide(int height) {
        if (getApplicationPlugin() == null) {
            return;
        }
        JavascriptEvent<Object> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setFrom("Application");
        javascriptEvent.setData(false);
        javascriptEvent.setCode("EVENT_SOFT_KEYBOARD_SHOW");
        if (applicationPlugin != null) {
            applicationPlugin.notifyEventToFrontEndpoint(javascriptEvent);
        }
    }


    /**
     * The handler gets the plugin only if onCreate has already created it; a plugin set earlier
     * reaches the handler only through later calls.
     */
    public void setApplicationPlugin(DiagnosticApplicationPlugin applicationPlugin) {
        this.applicationPlugin = applicationPlugin;
        if (this.mainThreadHandler != null) {
            mainThreadHandler.plugin = applicationPlugin;
        }
    }

    /**
     * Cordova hands over its web view here. Setting the layout after the view makes the content
     * frame remove the view again, so it has no parent when it is added to wv_container. Insets
     * handling is attached once the layout exists.
     */
    @Override
    @Deprecated
    public void setContentView(View view) {
        super.setContentView(view);
        super.setContentView(R.layout.activity_main);
        adaptToSystemUI();

        FrameLayout container = findViewById(R.id.wv_container);
        container.addView(view);
    }


    /**
     * Returns without a listener if the layout has no root_layout, leaving the content unpadded.
     */
    private void adaptToSystemUI() {
        View rootLayout = findViewById(R.id.root_layout);
        if (rootLayout == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, MainActivity::applyWindowInsets);
    }

    /**
     * requestWindowFeature must come before content is set, which is why onCreate calls this
     * early.
     */
    public void setFullscreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Never calls super, so the back key never closes the activity directly; the front end decides
     * through NEW_APP_KEY_BACK. Without a plugin or event callback the press is only logged.
     */
    @Override
    public void onBackPressed() {
        if (getApplicationPlugin() == null || getApplicationPlugin().getEventCallbackContext() == null) {
            Log.e(TAG, ">>>>>>>>>>>>>>>>>>>>>>Plugin is null,Unable to send");
        }else {

            JavascriptEvent<Object> javascriptEvent = new JavascriptEvent<>();
            javascriptEvent.setCode("NEW_APP_KEY_BACK");
            javascriptEvent.setFrom("onBackPressed");
            getApplicationPlugin().notifyEventToFrontEndpoint(javascriptEvent);
        }
    }


    @Override
    public void onBatteryStatusChanged(BatteryStatus batteryStatus) {
        if (batteryStatus != null && getApplicationPlugin() != null) {
            JavascriptEvent<BatteryStatus> javascriptEvent = new JavascriptEvent<>();
            javascriptEvent.setCode("DEVICE_BATTERY");
            javascriptEvent.setData(batteryStatus);
            javascriptEvent.setFrom("CallBackBattery");
            getApplicationPlugin().notifyEventToFrontEndpoint(javascriptEvent);
        }
    }

    /**
     * Chooses an icon key: "G2" anywhere in the device type wins, then the A30UK suffix. ASD60
     * returns with no change, and every other device gets the default key.
     */
    private void changeAppIconAutomatically() {
        String deviceType = DeviceCompat.getDeviceType(this);
        String pkgSuffix = DeviceCompat.getPackageSuffix(this);
        String icon = "";
        if (deviceType.indexOf("G2") >= 0) {
            icon = "KeyIcon";
        } else if (pkgSuffix.equals("A30UK")) {
            icon = "A30UKIcon";
        } else if (pkgSuffix.equals("ASD60")) {
            return;
        } else {
            icon = "DraronexIcon";
        }

        switchAppIconTo(icon);
    }

    private void switchAppIconTo(String icon) {
    }

    /**
     * Loads index.html from the latest UI directory, marks the main page as loaded so taps are
     * counted, then hides the start page.
     */
    public static void loadIndexPage(MainActivity activity) {
        activity.loadUrl("file://" + UiPaths.getLatestUiFile(AppContextHolder.getContext()) + "/index.html");
        activity.setInMainPage(true);
        activity.hideStartPage();
    }

    /**
     * Pads the view by the system-bar insets and returns CONSUMED, so child views receive no
     * insets of their own.
     */
    public static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(statusBars.left, statusBars.top, statusBars.right, statusBars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    private void initIconComponents() {
        iconComponents = new HashMap<String, ComponentName>();
        ComponentName name = new ComponentName(this, "com.peldatix.DraronexIconActivity");
        iconComponents.put("DraronexIcon", name);
        name = new ComponentName(this, "com.peldatix.KeyIconActivity");
        iconComponents.put("KeyIcon", name);

        name = new ComponentName(this, "com.peldatix.A30UKIconActivity");
        iconComponents.put("A30UKIcon", name);
    }

    /**
     * Static, so one controller is shared across activity instances; its activity field says which
     * instance currently owns it.
     */
    private static FrameAnimationController backgroundAnimation;

    /**
     * External splash frames are used only when backgrounds are enabled and the splash folder
     * exists; only files named s*.png count, in any case. Otherwise the "start-anim" assets are
     * used: one frame becomes a static window background, several become an animation, and none or
     * an IOException leaves no background.
     */
    private void prepareBackgroundAnimation(boolean enabled) {
        final String splashPath = "/mnt/internal_sd/Diagnosis/launcher/www/img/splash";
        boolean overrided = FileUtils.isPathExists(splashPath);
        String[] frames = null;
        if (enabled && overrided) {
            File file = new File(splashPath);
            frames = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Lower-casing with the English locale keeps the match stable on locales with
                    // unusual case rules.
                    name = name.toLowerCase(Locale.ENGLISH);
                    return name.startsWith("s") && name.endsWith(".png");
                }
            });
            backgroundAnimation = new FrameAnimationController(this, frames, new FileDrawableLoader());
        } else {
            try {
                String directory = "start-anim";
                frames = getResources().getAssets().list(directory);
                AssetDrawableLoader loader = new AssetDrawableLoader(this);
                if (frames.length > 0) {
                    if (frames.length == 1) {
                        Drawable drawableBackground = loader.loadDrawable(frames[0]);
                        if (drawableBackground != null) {
                            getWindow().setBackgroundDrawable(drawableBackground);
                            return;
                        }
                    } else {
                        backgroundAnimation = new FrameAnimationController(this, frames, loader);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Starts only if one of the branches built a controller; the single-frame case has already
        // returned.
        if (backgroundAnimation != null) {
            this.setFirstFrameInterval();
            backgroundAnimation.start();
        }
    }

    /**
     * Only devices that are not activated and whose mode is not 3 get a 500 ms restart delay; the
     * other devices keep the controller's default.
     */
    private void setFirstFrameInterval() {
        if (DeviceCompat.getDeviceMode(this) != 3) {
            if (!DeviceCompat.isActivated(this)) {
                if (backgroundAnimation != null) {
                    backgroundAnimation.restartDelayMs = 500;
                }
            }
        }
    }

    /**
     * Pausing stops the animation only on the same device class that gets the 500 ms delay; other
     * devices keep it running while paused.
     */
    private void stopAnimationForActivityPause() {
        if (DeviceCompat.getDeviceMode(this) != 3) {
            if (!DeviceCompat.isActivated(this)) {
                long time = SystemClock.elapsedRealtime();
                Log.d(TAG, "elapsedRealtime " + time);
                if (backgroundAnimation != null) {
                    backgroundAnimation.stop();
                }
            }
        }
    }

    /**
     * Stops the animation but keeps the static reference, then clears the window background
     * drawable.
     */
    public void resetBackground() {
        if (backgroundAnimation != null) {
            backgroundAnimation.stop();
        }
        getWindow().setBackgroundDrawable(null);
    }

    /**
     * Marks whether the main page has been loaded.
     * @param b
     */
    public void setInMainPage(boolean b) {
        inMainPage = b;
    }

	/**
	 * On the F500 model, immersive sticky full-screen is re-applied each time focus returns, since
	 * the flags can be cleared while focus is away.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(DeviceCompat.isF500Model()){
            if (hasFocus) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                );
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
	}

    /**
     * Stops the splash animation on pause for the device class handled in
     * stopAnimationForActivityPause.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopAnimationForActivityPause();

    }

}
