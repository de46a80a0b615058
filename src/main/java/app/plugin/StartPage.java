/*
 * Runs the app's start screen inside a non-cancelable dialog: the constructor inflates the layout,
 * wires the popup buttons and applies the user's saved culture so the tip texts follow it.
 * setRandomBackground leads into checkPackages, which sets application, deletes leftover vehicle
 * package folders and shows a popup, or else hands a dispatch task to the shared thread pool.
 * updateVciBins refreshes the bin files from an external folder, or from assets plus online md5
 * checks, and then runs the plugin installer. checkUiUpdate picks among external, embedded,
 * installed and online UI packages and passes the winner to UiUpdater with a main-page callback;
 * both it and updateVciBins read application, so checkPackages has to run first. Background work
 * reports through sendMessage, which posts to a main-looper handler that updates the progress bar,
 * tip text and popup.
 */
package app.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.alibaba.fastjson.JSON;
import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MainActivity;
import com.peldatix.PluginDispatchTask;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.dcloud.UICloudService;
import com.draronex.dcloud.VciCheckService;
import com.draronex.dcloud.models.CheckUIParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;
import com.draronex.dcloud.models.VCIVersionResult;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.ThreadPools;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ClientConfigStorage;
import com.draronex.settings.ProfileStore;
import com.draronex.settings.SettingsProfile;
import com.draronex.settings.UIPackage;
import com.draronex.settings.VCIProfile;
import com.draronex.settings.VciProfileStore;
import com.ralmezo.SMARTBT.R;

import app.archive.FileUtils;
import app.archive.TaskCallback;
import app.archive.UrlUtils;

import appcontext.AppContextHolder;

import update.BinDownloadChecker;
import update.BinFileFilter;
import update.DiagnosisStorage;
import update.SettingsHolder;
import update.UiUpdater;

import pinyin.ArrayUtils;
import app.network.HttpDownloader;

import diagnosis.paths.DiagnosisPaths;
import diagnosis.paths.UiPaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Registered in the constructor as the click listener of the popup's OK and cancel buttons;
 * onClick routes each click by view id.
 */
public final class StartPage implements View.OnClickListener {
    public MainActivity activity;
    public AlertDialog dialog;
    public View contentView;
    public View progressContainer;
    /**
     * Its tag holds the last progress value shown, which lets the handler drop repeated values
     * without redrawing.
     */
    public ProgressBar progressView;
    public AppCompatTextView hintView;
    public View popupView;
    public AppCompatTextView popupContent;
    /**
     * The start page's background, logo and title, where the layout has them (ids page_background,
     * page_logo and page_title); null otherwise.
     */
    public ImageView backgroundImage;
    public ImageView logoImage;
    public TextView titleView;
    public DiagnosisStorage storage;
    /**
     * Created on the first checkUiUpdate call and reused by later calls.
     */
    public UiUpdater uiUpdater;
    /**
     * Assigned in checkPackages, not in the constructor; updateVciBins and checkUiUpdate
     * dereference it, so they depend on checkPackages having run.
     */
    public DiagnosticApplication application;
    public app.plugin.SettingsHolder dialogController;
    /**
     * Created lazily by updateVciBins from application.settingsProfile and reused on later calls.
     */
    public SettingsHolder configUpdater;
    /**
     * Context built from the user's saved locale; it stays null when no culture is stored, and
     * getTipText then falls back to the activity.
     */
    public Context localizedContext;
    /**
     * Created lazily inside the bins callback; its binDir is where the bins are copied and
     * downloaded to, and its settings decide whether the online step runs.
     */
    public BinDownloadChecker vciUpdater;

    // ui update handler
    public Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public final void handleMessage(@NonNull Message message) {
            // Every incoming message hides the error popup first, including progress updates; only
            // message 5 shows it again.
            popupView.setVisibility(View.INVISIBLE);

            switch (message.what) {
                // progress of local package install, ui upgrade and ui restore
                case 1:
                case 2:
                case 3: {
                    // Messages 1 to 3 must carry an Integer percentage in obj, because the value
                    // is unboxed here.
                    int value = (Integer) message.obj;
                    // A value equal to the previous tag is skipped, e.g. two 40s in a row redraw
                    // nothing; the tag is shared by all three kinds, so a restore reporting 40
                    // right after an upgrade's 40 is skipped too.
                    if (progressView.getTag() != null && ((int) progressView.getTag()) == value) {
                        return;
                    }

                    if (progressContainer.getVisibility() != View.VISIBLE) {
                        progressContainer.setVisibility(View.VISIBLE);
                    }
                    progressView.setTag(value);
                    progressView.setProgress(value);
                    if (hintView.getVisibility() != View.VISIBLE) {
                        hintView.setVisibility(View.VISIBLE);
                    }
                    // The text depends on both kind and value: below 100 a percentage tip, at 100
                    // or more the completed tip.
                    hintView.setText(getTipTextByMsg(message.what, value));
                    break;
                }
                case 4: {
                    // hide progress bar and tips view
                    if (progressContainer.getVisibility() != View.INVISIBLE) {
                        progressContainer.setVisibility(View.INVISIBLE);
                    }

                    // hideStartPage may have dropped the tips view already (message 4 comes a second
                    // after the main page loads)
                    if (hintView != null && hintView.getVisibility() != View.INVISIBLE) {
                        hintView.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                case 5: {
                    // show the error popup of the used channel check

                    if (message.obj != null) {
                        // A non-null obj is the error detail, formatted into the used-channel
                        // error string; a null obj means the network was unreachable.
                        String msg = message.obj.toString();
                        popupContent.setText(getTipText(R.string.tips_start_page_check_used_channel_error, msg));
                    } else {
                        popupContent.setText(R.string.tips_start_page_network_unavailable);
                    }

                    popupView.setVisibility(View.VISIBLE);
                    break;
                }

                default:
                    break;
            }
        }
    };

    public StartPage(MainActivity activity) {
        this.activity = activity;

        // Not cancelable, so the back key cannot dismiss the start page while its checks run.
        this.dialog = new AlertDialog.Builder(activity, R.style.StartPageDialog).create();
        this.dialog.setCancelable(false);

        contentView = LayoutInflater.from(activity).inflate(R.layout.layout_start_page, null);

        progressContainer = contentView.findViewById(R.id.page_progress_container);
        progressView = contentView.findViewById(R.id.page_progress);
        // Only for the package name compared here does the progress bar get the yellow drawable
        // and the white track background; other packages keep the layout's look.
        if (activity.getPackageName().equals("com.ralmezo.SMARTBT")) {
            Drawable drawable = activity.getResources().getDrawable(R.drawable.progress_yellow);
            progressView.setProgressDrawable(drawable);
            progressContainer.setBackgroundResource(R.drawable.progress_white_bg);
        }
        hintView = contentView.findViewById(R.id.tv_page_tips);
        popupView = contentView.findViewById(R.id.page_popup);
        popupContent = contentView.findViewById(R.id.tv_popup_content);

        Button btnPopupOk = contentView.findViewById(R.id.btn_popup_ok);
        btnPopupOk.setOnClickListener(this);

        Button btnPopupCancel = contentView.findViewById(R.id.btn_popup_cancel);
        btnPopupCancel.setOnClickListener(this);

        // 应用自定义(已登录或已使用过APP)多语言功能
        // 若是直接安装App后未登陆且未使用过APP，则语言随手机语言
        String currentLocale = "";
        if(application != null && application.settingsProfile.session.getUserProfile() != null){
            currentLocale = application.settingsProfile.session.getUserProfile().getCulture();
        }else{
            // When the stored profile cannot be loaded, currentLocale stays empty and no locale
            // override happens.
            ApplicationProfile applicationProfile = ProfileStore.load(activity, true);
            if(applicationProfile != null) {
                currentLocale = applicationProfile.getUserProfile().getCulture();
            }
        }

        // Maps the culture to a Locale: with a dash after the first character the region part
        // decides, e.g. zh-CN gives simplified Chinese, zh-TW or zh-HK traditional Chinese, and
        // en-US falls back to the language part en; without a dash the whole string is the
        // language, except exactly "br", which becomes pt-BR.
        if (!TextUtils.isEmpty(currentLocale)) {
            Locale locale;
            if(currentLocale.indexOf("-")>0)
            {
                String[] array = currentLocale.split("-");
                switch (array[1].toLowerCase(Locale.ENGLISH)) {
                    case "cn":
                        locale = Locale.SIMPLIFIED_CHINESE;
                        break;
                    case "tw":
                    case "hk":
                        locale = Locale.TRADITIONAL_CHINESE;
                        break;
                    default:
                        locale = new Locale(array[0].toLowerCase(Locale.ENGLISH));
                        break;
                }
            }
            else {
                locale = new Locale(currentLocale.toLowerCase(Locale.ENGLISH));
                if(currentLocale.equals("br")) {
                    locale = new Locale.Builder().setLanguage("pt").setRegion("BR").build();
                }
            }

            // These calls change the default Locale and the default LocaleList for the whole
            // process, not just this page; the configuration then builds the localized context.
            Locale.setDefault(locale);
            Configuration configuration = activity.getResources().getConfiguration();
            configuration.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);


            Context context = activity.createConfigurationContext(configuration);
            // Falls back to the activity when no context is returned, so localizedContext is
            // non-null whenever a culture was found.
            localizedContext = (context == null) ? activity : context;
        }

        backgroundImage = (ImageView) findOptionalView("page_background");
        logoImage = (ImageView) findOptionalView("page_logo");
        titleView = (TextView) findOptionalView("page_title");

        // Goes through getTipText, so this first tip already uses the locale resolved above; it
        // has to come after localizedContext is set.
        hintView.setText(getTipText(R.string.tips_start_page_init));

        // The spacer shows only when DeviceCompat reports the model checked here; otherwise it is
        // GONE and takes no space.
        View view = contentView.findViewById(R.id.bottom_interval_4_f500);
        view.setVisibility(DeviceCompat.isF500Model() ? View.VISIBLE : View.GONE);
    }

    /**
     * Resolves the id by name at run time; getIdentifier returns 0 when the package has no such
     * id, so the method returns null instead of failing.
     */
    private View findOptionalView(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return id == 0 ? null : contentView.findViewById(id);
    }

    /**
     * Shows one of the drawables start_page_bg_0, start_page_bg_1 ... , picked at random, as the
     * page background (nothing changes when there are none). Called once the agreement stands (at an
     * agreed start or on acceptance): the page's checks begin here.
     */
    public final void setRandomBackground() {
        if (backgroundImage != null) {
            ArrayList<Integer> backgrounds = new ArrayList<>();
            // Probes start_page_bg_0, _1 and so on until the first missing index, so a gap ends
            // the scan: with bg_0, bg_1 and bg_3 present, only the first two are candidates.
            for (int i = 0; ; i++) {
                int id = activity.getResources().getIdentifier("start_page_bg_" + i, "drawable", activity.getPackageName());
                if (id == 0) {
                    break;
                }
                backgrounds.add(id);
            }
            if (!backgrounds.isEmpty()) {
                // A uniform pick: with three drawables, each has a one-in-three chance on each
                // call.
                backgroundImage.setImageResource(backgrounds.get(new Random().nextInt(backgrounds.size())));
            }
        }
        checkPackages();
    }

    // bins update
    public final void updateVciBins() {
        if (this.configUpdater == null) {
            this.configUpdater = new SettingsHolder(application.settingsProfile);
        }
        SettingsHolder holder = this.configUpdater;
        TaskCallback callback = new TaskCallback() {
            @Override
            public void onStart() {
                // One checker is created and then reused across calls.
                if (vciUpdater == null) {
                    vciUpdater = new BinDownloadChecker(application.settingsProfile);
                }
                BinDownloadChecker checker = vciUpdater;
                PluginInstaller installer = new PluginInstaller(StartPage.this);

                // Bins placed in the app's external files under Diagnosis/vci take precedence over
                // the embedded and online ones.
                String vciDir = AppContextHolder.getContext().getExternalFilesDir(null).getPath()
                        + File.separator + "Diagnosis" + File.separator + "vci";
                File vciFolder = new File(vciDir);
                boolean externalUpdated;
                if (vciFolder.exists()) {
                    Log.i(BinDownloadChecker.TAG, "-----check external vci bin file start.");
                    File[] files = vciFolder.listFiles(BinFileFilter.INSTANCE);
                    // A null listing, from a missing or unreadable folder, counts as no external
                    // update.
                    externalUpdated = files != null && files.length > 0;
                    if (externalUpdated) {
                        Log.i(BinDownloadChecker.TAG, "-----check external vci bin file count: " + files.length);
                        for (File file : files) {
                            Log.i(BinDownloadChecker.TAG, "-----check external vci bin update " + file.getName());
                            String source = file.getAbsolutePath();
                            String target = checker.binDir + File.separator + file.getName();
                            // Each file is moved: the old target is removed, the copy made and
                            // then the source deleted, so the same file is not picked up again on
                            // a later run.
                            FileUtils.deleteFile(target);
                            FileUtils.copyFileStream(source, target);
                            FileUtils.deleteFile(source);
                        }
                        // The installer runs once after all external bins are in place; in that
                        // case the embedded and online steps below are skipped.
                        installer.onStart();
                    }
                    Log.i(BinDownloadChecker.TAG, "-----check external vci bin file completed.");
                } else {
                    externalUpdated = false;
                }

                if (!externalUpdated) {
                    // copy the bins embedded in the assets
                    AssetManager assets = AppContextHolder.getContext().getResources().getAssets();
                    try {
                        Log.i(BinDownloadChecker.TAG, "-----check embedded vci bin file start.");
                        // Lists every root asset, not only bins; needsDownload decides for each
                        // name whether it is copied into binDir.
                        String[] names = assets.list("");
                        if (names != null && names.length != 0) {
                            Log.i(BinDownloadChecker.TAG, "-----check embedded vci bin file count: " + names.length);
                            for (String name : names) {
                                if (checker.needsDownload(name)) {
                                    Log.i(BinDownloadChecker.TAG, "-----check embedded vci bin update " + name);
                                    FileUtils.copyAssetToFile(assets, name, checker.binDir, name);
                                }
                            }
                        }
                        Log.i(BinDownloadChecker.TAG, "-----check embedded vci bin file completed.");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // download the bins whose md5 differs from the online version
                    SettingsProfile settings = checker.settings;
                    // Offline, only the embedded copies apply before the installer runs.
                    if (settings != null && settings.online) {
                        Log.i(BinDownloadChecker.TAG, "-----check online vci bin file start.");
                        OperatingResult result = new VciCheckService(checker.settings.session.getServiceConfig()
                                .getVciCheckingVerUri()).checkVersions();
                        // With ErrorCode 0 and a non-empty list, the list is first saved as the
                        // VCIProfile, and each entry is then read as a BinsInfo with a url and an
                        // md5.
                        if (result != null && result.ErrorCode == 0) {
                            Object data = result.Result;
                            if (data != null && ((List) data).size() > 0) {
                                VCIProfile profile = new VCIProfile();
                                profile.setVciConfigs((List) result.Result);
                                VciProfileStore.save(profile);
                                Log.i(BinDownloadChecker.TAG,
                                        "-----check online vci bin file count: " + ((List) result.Result).size());
                                for (int index = 0; index < ((List) result.Result).size(); index++) {
                                    SettingsProfile currentSettings = checker.settings;
                                    // The online flag is re-read for each entry, so going offline
                                    // part way through stops further downloads while the loop runs
                                    // to its end.
                                    if (currentSettings != null && currentSettings.online) {
                                        VCIVersionResult.BinsInfo info = (VCIVersionResult.BinsInfo) ((List) result.Result)
                                                .get(index);
                                        // The target name comes from the url, and a name that
                                        // resolves outside binDir is skipped by isInsideDir before
                                        // anything is written.
                                        String fileName = UrlUtils.getFileName(info.getUrl());
                                        String binPath = checker.binDir + File.separator + fileName;
                                        File binFile = new File(binPath);
                                        if (!isInsideDir(String.valueOf(checker.binDir), binFile)) {
                                            Log.i(BinDownloadChecker.TAG,
                                                    "-----check online vci bin skipped, invalid file name " + fileName);
                                            continue;
                                        }
                                        // An existing bin is downloaded again only when its md5,
                                        // read in 4096-byte blocks, differs from the listed md5,
                                        // compared ignoring case.
                                        boolean needUpdate = !binFile.exists();
                                        if (!needUpdate) {
                                            needUpdate = !FileUtils.getFileMd5(binFile, 4096).equalsIgnoreCase(info.getMd5());
                                        }
                                        if (needUpdate) {
                                            String tips = "-----check online vci bin update " + fileName + ", time 1";
                                            Log.i(BinDownloadChecker.TAG, tips);
                                            int times = 0;
                                            boolean success = false;
                                            // Up to three attempts: a missing file, an md5
                                            // mismatch or a DownloadException leads to another
                                            // try; a match ends the loop, and so do settings
                                            // turning offline, which counts no attempt. E.g.
                                            // mismatch, then exception, then match ends with
                                            // success on the third attempt.
                                            while (times < 3) {
                                                try {
                                                    SettingsProfile retrySettings = checker.settings;
                                                    if (retrySettings != null && !retrySettings.online) {
                                                        success = false;
                                                    } else {
                                                        times++;
                                                        HttpDownloader.downloadFile(info.getUrl(), binPath, null);
                                                        File downloaded = new File(binPath);
                                                        if (!downloaded.exists()) {
                                                            continue;
                                                        }
                                                        success = FileUtils.getFileMd5(downloaded, 4096)
                                                                .equalsIgnoreCase(info.getMd5());
                                                        if (!success) {
                                                            Log.i(BinDownloadChecker.TAG, tips + " error, md5 different.");
                                                            continue;
                                                        }
                                                    }
                                                } catch (HttpDownloader.DownloadException e) {
                                                    e.printStackTrace();
                                                    continue;
                                                }
                                                break;
                                            }
                                            // On failure the file is deleted, and when an asset of
                                            // the same name exists and needsDownload accepts it,
                                            // the embedded copy is restored; otherwise the bin
                                            // stays absent.
                                            if (!success) {
                                                Log.i(BinDownloadChecker.TAG, tips + " error, restore to embedded version.");
                                                FileUtils.deleteFile(binPath);
                                                AssetManager assetManager = AppContextHolder.getContext().getResources()
                                                        .getAssets();
                                                String[] names;
                                                try {
                                                    names = assetManager.list("");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    names = null;
                                                }
                                                if (names != null && names.length != 0) {
                                                    for (String name : names) {
                                                        if (name.equals(fileName) && checker.needsDownload(fileName)) {
                                                            FileUtils.copyAssetToFile(assetManager, fileName, checker.binDir,
                                                                    fileName);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        Log.i(BinDownloadChecker.TAG, "-----check online vci bin file completed.");
                    }
                    // Runs whether or not the online step ran, so the installer also starts when
                    // offline or when the version check fails.
                    installer.onStart();
                }
            }

            @Override
            public void onProgress(int value) {}

            @Override
            public void onComplete() {}
        };
        // Syncs the holder's settings first, then starts the callback at once; onProgress and
        // onComplete are not called from this method.
        ClientConfigStorage.sync(holder.settings, null);
        callback.onStart();
    }

    // check package folder
    public final void checkPackages() {
        application = (DiagnosticApplication) activity.getApplication();
        application.settingsManager.activity = activity;

        try {
            final String draronexDir = DiagnosisPaths.getDraronexRootDir(activity);
            File file = new File(draronexDir);
            if (file.exists()) {
                // Each entry accepted by vehicleDirFilter is deleted, and its name, split on
                // backslashes, also names a package folder: e.g. A\B\C also removes <root>/A/B/C,
                // while a name with fewer than three parts only deletes the entry itself.
                File[] array = file.listFiles(VehicleFileFilter.vehicleDirFilter);
                if (!ArrayUtils.isEmpty(array)) {
                    for (File temp : array) {
                        final String serialNo = temp.getName();
                        boolean deleted = FileUtils.deleteFile(temp.getPath());
                        Log.d("StartPage", "File: " + temp.getPath() + ", Delete: " + deleted);

                        if (!TextUtils.isEmpty(serialNo)) {
                            String[] segments = serialNo.split("\\\\");
                            if (segments.length >= 3) {
                                String packageDir = segments[0] + File.separator + segments[1] + File.separator + segments[2];
                                deleted = FileUtils.deleteDirectory(draronexDir + File.separator + packageDir);
                                Log.d("StartPage", "Package: " + packageDir + ", Delete: " + deleted);
                            }
                        }
                    }
                    // After any cleanup the popup is shown and the background task is not started
                    // from here; it is left to the popup flow.
                    showPackageCheckPopup();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        startBackgroundTask();
    }

    // UI package update
    public static void checkUiUpdate(final StartPage page, boolean isRestore) {
        // The first call also creates the plugin application context when none exists, and starts
        // vciConnector detection when the device is activated.
        if (page.uiUpdater == null) {
            page.uiUpdater = new UiUpdater(page.application.settingsProfile);
            if (DiagnosticApplicationPlugin.applicationContext == null) {
                Log.d("PluginCore", "initApplicationContext>>>>>>>>>>>>>>>>>>>");
                DiagnosticApplicationPlugin.applicationContext = new DiagnosticAppManager(page.application.settingsManager);
                DiagnosticApplicationPlugin.applicationContext.initialize();
                if (DeviceCompat.isActivated(DiagnosticApplicationPlugin.applicationContext.context)) {
                    DiagnosticApplicationPlugin.applicationContext.vciConnector.startDetect();
                }
            }
        }
        UiUpdater updater = page.uiUpdater;
        LoadMainPageCallback callback = new LoadMainPageCallback(page, isRestore);
        UiUpdater.UiPackageInfo latest;
        if (isRestore) {
            latest = updater.findEmbeddedUi();
            if (latest != null) {
                Log.i(UiUpdater.TAG, "restoring embedded ui " + latest.version);
            }
        } else {
            // an external ui package takes precedence over all others
            String externalDir = UiPaths.getExternalUiDir(AppContextHolder.getContext());
            UiUpdater.UiPackageInfo external = null;
            if (new File(externalDir).exists()) {
                // With several external zips, the greatest file name compared ignoring case wins,
                // e.g. ui_b.zip over ui_a.zip.
                File[] files = FileUtils.listFilesByPrefixSuffix(externalDir, null, "zip");
                if (files != null && files.length != 0) {
                    external = new UiUpdater.UiPackageInfo(2);
                    if (files.length == 1) {
                        external.version = files[0].getName();
                        external.path = files[0].getAbsolutePath();
                    } else {
                        for (File file : files) {
                            if (TextUtils.isEmpty(external.version) || external.version.compareToIgnoreCase(file.getName()) < 0) {
                                external.version = file.getName();
                                external.path = file.getAbsolutePath();
                            }
                        }
                    }
                }
            }
            if (external != null) {
                Log.i(UiUpdater.TAG, "external ui exist, " + external.version);
                updater.updateUi(external, callback);
                return;
            }

            List<UiUpdater.UiPackageInfo> candidates = new ArrayList<>();
            UiUpdater.UiPackageInfo embedded = updater.findEmbeddedUi();
            if (embedded != null) {
                Log.i(UiUpdater.TAG, "embedded ui " + embedded.version);
                candidates.add(embedded);
            }

            // The installed UI is the latest folder under uiDir with a manifest.json; its
            // versionName goes into the same embededui_V…_C10.zip pattern used for the online
            // package, so the names compare.
            String installedDir = UiPaths.findLatestFile(updater.uiDir.getAbsolutePath());
            UiUpdater.UiPackageInfo installed = null;
            if (!TextUtils.isEmpty(installedDir)) {
                String manifestPath = installedDir.endsWith("/")
                        ? installedDir + "manifest.json"
                        : installedDir + "/manifest.json";
                File manifest = new File(manifestPath);
                if (manifest.exists()) {
                    String json = FileUtils.readFileToString(manifest, "UTF-8");
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            UIPackage uiPackage = JSON.parseObject(json, UIPackage.class);
                            if (uiPackage != null) {
                                installed = new UiUpdater.UiPackageInfo(3);
                                installed.version = String.format(Locale.ENGLISH, "embededui_V%s_C10.zip",
                                        uiPackage.getVersionName());
                                installed.path = installedDir;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            installed = null;
                        }
                    }
                }
            }
            if (installed != null) {
                Log.i(UiUpdater.TAG, "installed ui " + installed.version);
                candidates.add(installed);
            }

            UiUpdater.UiPackageInfo online = null;
            if (updater.settings.online) {
                CheckUIParameter parameter = new CheckUIParameter();
                parameter.sno = DeviceCompat.getSerialNumber(AppContextHolder.getContext());
                parameter.model = DeviceCompat.getDeviceMode(AppContextHolder.getContext()) == 3
                        ? DeviceCompat.getDeviceModel(AppContextHolder.getContext())
                        : updater.settings.session.getUserProfile().getModel();
                parameter.hwid = DeviceCompat.getHardwareId();
                parameter.osv = DeviceCompat.getOsVersion();
                parameter.characters = DeviceCompat.getCharacters(AppContextHolder.getContext());
                StateResult result = new UICloudService(updater.settings.session.getServiceConfig().getCloudCheckUIUri())
                        .checkUi(parameter);
                // Code 0 with a non-empty ver yields the candidate; its path is the download url
                // rather than a local file.
                if (result != null && result.code == 0) {
                    Object data = result.data;
                    if (data != null && !TextUtils.isEmpty(((UIVersionModel) data).ver)) {
                        online = new UiUpdater.UiPackageInfo(4);
                        online.version = String.format(Locale.ENGLISH, "embededui_V%s_C10.zip",
                                ((UIVersionModel) result.data).ver);
                        online.path = ((UIVersionModel) result.data).url;
                    }
                }
            }
            if (online != null) {
                Log.i(UiUpdater.TAG, "online ui " + online.version);
                candidates.add(online);
            }

            // pick the package with the greatest name
            latest = null;
            if (candidates.size() != 0) {
                if (candidates.size() == 1) {
                    latest = candidates.get(0);
                } else {
                    // Ties keep the earlier candidate (order: embedded, installed, online), and
                    // null versions are passed over once one is chosen; e.g. installed
                    // embededui_V2.1_C10.zip and online embededui_V2.3_C10.zip make the online one
                    // win.
                    for (UiUpdater.UiPackageInfo candidate : candidates) {
                        if (latest != null) {
                            if (candidate.version == null) {
                                continue;
                            }
                            if (latest.version == null || latest.version.compareToIgnoreCase(candidate.version) >= 0) {
                                continue;
                            }
                        }
                        latest = candidate;
                    }
                }
            }
            // When the winner has the installed package's name, updateUi is skipped and the
            // callback's onStart is called directly.
            if (latest != null && installed != null && latest.version.compareToIgnoreCase(installed.version) == 0) {
                Log.i(UiUpdater.TAG, "latest ui no update required, " + latest.version);
                callback.onStart();
                return;
            }
        }
        // The restore case and a changed version both end here, passing the choice and the
        // main-page callback to updateUi.
        updater.updateUi(latest, callback);
    }

    /**
     * Compares canonical paths, so "..", "." and links are resolved, and the added separator keeps
     * a sibling such as bin2 from matching bin. E.g. binDir /d/bin with name ../x resolves to
     * /d/x, which is outside and gives false; an IOException also gives false.
     */
    private static boolean isInsideDir(String dir, File file) {
        try {
            String base = new File(dir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A null obj sends an empty message; handler cases 1 to 3 need an Integer obj, while case 5
     * reads null as no network. Nothing is sent when handler is null.
     */
    public static void sendMessage(StartPage page, int what, Object obj) {
        if (page.handler != null) {
            if (obj == null) {
                page.handler.sendEmptyMessage(what);
            } else {
                Message message = new Message();
                message.what = what;
                message.obj = obj;
                page.handler.sendMessage(message);
            }
        }
    }

    /**
     * Prefers the localized context, so tips follow the user's saved culture; args fill the
     * string's format placeholders.
     */
    public final String getTipText(int strId, Object... args) {
        if (localizedContext != null) {

            return localizedContext.getString(strId, args);
        }

        return activity.getString(strId, args);
    }

    /**
     * Below 100 gives the percent tip, 100 or more the completed tip; restore shares the upgrade's
     * completed text, and any other code gives an empty string.
     */
    private String getTipTextByMsg(int what, int value) {

        switch (what) {
            case 1:
                return value < 100 ? getTipText(R.string.tips_start_page_local_package_install, value) : getTipText(R.string.tips_start_page_local_package_install_completed);
            case 2:
                return value < 100 ? getTipText(R.string.tips_start_page_ui_version_upgrade, value) : getTipText(R.string.tips_start_page_ui_version_upgrade_completed);
            case 3:
                return value < 100 ? getTipText(R.string.tips_start_page_ui_version_upgrade_restoring, value) : getTipText(R.string.tips_start_page_ui_version_upgrade_completed);

            default:
                return "";
        }
    }

    /**
     * If the popup or its OK button is missing, the background task starts instead, so the start
     * flow does not wait on a popup that cannot appear.
     */
    public final void showPackageCheckPopup() {
        if (contentView == null || contentView.findViewById(R.id.page_popup) == null) {
            startBackgroundTask();
            return;
        }

        contentView.findViewById(R.id.page_popup).setVisibility(View.VISIBLE);

        if (contentView.findViewById(R.id.btn_popup_ok) == null) {
            startBackgroundTask();
            return;
        }

        // Replaces the listener set in the constructor, so OK now goes to PopupCloseListener
        // instead of onClick's re-check.
        contentView.findViewById(R.id.btn_popup_ok).setOnClickListener(new PopupCloseListener(this));

        Button popupBtn = contentView.findViewById(R.id.btn_popup_ok);
        popupBtn.setText(R.string.button_ok);

        // Title and content are set only when their views exist; setText with a resource id uses
        // the activity's resources, not the localized context.
        if (contentView.findViewById(R.id.tv_popup_title) != null) {
            AppCompatTextView popupTitle = contentView.findViewById(R.id.tv_popup_title);
            popupTitle.setText(R.string.title);
        }

        if (contentView.findViewById(R.id.tv_popup_content) != null) {
            AppCompatTextView popupContent = contentView.findViewById(R.id.tv_popup_content);
            popupContent.setText(R.string.tips_start_page_check_package_tips);
        }
    }

    /**
     * The user accepted the privacy agreement: the page takes its background and starts its
     * checks.
     */
    public final void onAgreementAccepted() {
        setRandomBackground();
    }

    /**
     * Hands a PluginDispatchTask for this page to the shared thread pool and returns at once.
     */
    public final void startBackgroundTask() {
        PluginDispatchTask backgroundTask = new PluginDispatchTask(this, 1);

        ThreadPools.executor.execute(backgroundTask);
    }

    @Override
    public void onClick(View view) {
        // Exit finishes the activity, cancel opens the system Wi-Fi settings in a new task so the
        // user can connect, and OK hides the popup and runs the package check again.
        switch (view.getId()) {
            case R.id.btn_popup_exit:
                activity.forceFinish();
                break;
            case R.id.btn_popup_cancel:
                // show wifi list
                Intent mIntent = new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(mIntent);
                break;
            case R.id.btn_popup_ok:
                popupView.setVisibility(View.INVISIBLE);
                checkPackages();
                break;
            default:
                break;
        }
    }
}
