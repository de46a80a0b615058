/*
 * Hosts the native data-stream screen: four fragments, keyed by ShowMode, share one container, and
 * only one is shown at a time. switchFragment tracks the current and previous fragment for back
 * navigation. onCreate calls initViews, which adds the fragments and starts the
 * DataMessageDispatcher thread with this activity as target. That thread writes
 * pendingSearchItems, itemStatsByHexId and reads pageInvalidated and currentFragment. A search
 * panel copies the collected labels into its list when opened. Back presses are debounced, close
 * search, return from line or zoom views, or send an exit input to the processor, and a battery
 * monitor drives the battery indicator.
 */
package com.draronex.appcore.recyclerview.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.datastream2.ActivityCallback;
import app.datastream2.BaseDataStreamFragment;
import app.datastream2.ShowMode;

import app.datastream3.ConnectionStateUpdater;
import app.datastream3.DataStreamStateHelper;
import app.datastream3.InputHandler;
import app.datastream3.ItemSelectListener;
import app.datastream3.LocalizedActivity;
import app.datastream3.MessageDialog;
import app.datastream3.SearchTextWatcher;

import app.datastream4.DataStreamFragment;
import app.datastream4.DefaultDataStreamFragment;
import app.datastream4.SelectedDataStreamFragment;
import app.datastream4.ZoomSelectFragment;

import appcontext.AppContextHolder;

import battery.BatteryMonitor;

import com.draronex.appcore.battery.BatteryStatus;
import com.draronex.appcore.diagnosis.BaseProcessor;
import com.draronex.appcore.diagnosis.NativeCdsProcessor;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.widget.BatteryView;
import com.draronex.diagnostic.common.DeviceUtils;
import com.ralmezo.SMARTBT.R;

import dashboard.DividerDecoration;

import datastream.adapter.GenericAdapter;
import datastream.adapter.ItemViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 原生数据流处理
 */
public class DataStreamActivity extends LocalizedActivity implements View.OnClickListener, GenericAdapter.ViewBinder<String>, BatteryMonitor.BatteryStatusListener, ActivityCallback, DataMessageDispatcher.MessageTarget {
    public static String sLastSearchPath = "";
    public ImageView connectionStatusView;
    public BatteryView batteryView;
    public TextView batteryValueView;
    /**
     * Both are set only by switchFragment. previousFragment is the target for ShowMode.SHOW_PREV
     * and for back navigation out of the line and zoom views.
     */
    public BaseDataStreamFragment currentFragment = null;
    public BaseDataStreamFragment previousFragment = null;
    public TextView titleTextView, menuPathView;
    public View fragmentContainer, searchRootView, titleLayout, backLayout, searchPanel;
    public RecyclerView searchRecyclerView;
    public EditText searchEditText;
    public GenericAdapter<String> searchAdapter = null;
    public ArrayList<String> searchResults = new ArrayList<>();
    public int unusedCounter;
    public int pendingCount;
    /**
     * Written by the dispatcher thread and copied into searchResults only when the search panel
     * opens.
     */
    public ArrayList<String> pendingSearchItems = new ArrayList<>();
    /**
     * Raw map from item hexid to its Reading. The dispatcher thread fills it with each item's
     * running maximum (value) and minimum (altValue).
     */
    public HashMap itemStatsByHexId = new HashMap();
    /**
     * Filled once per initViews with the four fragments; switchFragment walks it to hide every
     * view but the requested one.
     */
    public HashMap<ShowMode, BaseDataStreamFragment> fragmentsByMode = new HashMap<>();
    // 添加用户输入处理 接口
    public InputHandler userInputHandler;

    /**
     * 初始化视图组件
     */
    public final void initViews() {

        setContentView(R.layout.activity_data_stream);
        // Cleared first so a second call drops fragments from an earlier layout.
        fragmentsByMode.clear();

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);
        titleTextView = findViewById(R.id.labtitle);
        searchRootView = findViewById(R.id.layoutbtnSearch);
        searchPanel = findViewById(R.id.layout_search);
        searchPanel.setVisibility(View.GONE);
        menuPathView = findViewById(R.id.tv_menu_path);
        titleLayout = findViewById(R.id.layout_title);
        backLayout = findViewById(R.id.layout_back);
        findViewById(R.id.labCancel).setOnClickListener(this);
        searchRecyclerView = findViewById(R.id.lvsearch);
        searchEditText = findViewById(R.id.et_search);
        fragmentContainer = findViewById(R.id.fragment);

        searchEditText.addTextChangedListener(new SearchTextWatcher() {
        });

        connectionStatusView = findViewById(R.id.iv_connection_status);
        // The connection icon is updated through a posted runnable using the channel type held in
        // DataStreamStateHelper.
        runOnUiThread(new ConnectionStateUpdater(this, DataStreamStateHelper.channelType));
        batteryView = findViewById(R.id.battery_view);
        batteryValueView = findViewById(R.id.tv_battery_value);
        menuPathView.setText(DataStreamStateHelper.savedText);
        menuPathView.requestFocus();
        menuPathView.requestFocusFromTouch();


        // All four fragments go into the same container in one transaction, and only the default
        // one is left visible.
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        DefaultDataStreamFragment defaultDataStreamFragment = new DefaultDataStreamFragment();
        defaultDataStreamFragment.attach(this);
        defaultDataStreamFragment.listener = this;
        fragmentsByMode.put(ShowMode.SHOW_DEFAULT, defaultDataStreamFragment);
        beginTransaction.add(R.id.fragment, defaultDataStreamFragment, "SHOW_DEFAULT").show(defaultDataStreamFragment);

        SelectedDataStreamFragment menuDataStreamFragment = new SelectedDataStreamFragment();
        menuDataStreamFragment.attachActivity(this);
        menuDataStreamFragment.listener = this;
        fragmentsByMode.put(ShowMode.SHOW_SELECT, menuDataStreamFragment);
        beginTransaction.add(R.id.fragment, menuDataStreamFragment, "SHOW_SELECT").hide(menuDataStreamFragment);

        DataStreamFragment listItemDataStreamFragment = new DataStreamFragment();
        listItemDataStreamFragment.activity = this;
        listItemDataStreamFragment.listener = this;
        fragmentsByMode.put(ShowMode.SHOW_LINE, listItemDataStreamFragment);
        beginTransaction.add(R.id.fragment, listItemDataStreamFragment, "SHOW_LINE").hide(listItemDataStreamFragment);

        ZoomSelectFragment zoomSelectFragment = new ZoomSelectFragment();
        zoomSelectFragment.activity = this;
        zoomSelectFragment.listener = this;
        fragmentsByMode.put(ShowMode.SHOW_ZOOM, zoomSelectFragment);
        beginTransaction.add(R.id.fragment, zoomSelectFragment, "SHOW_ZOOM").hide(zoomSelectFragment);

        beginTransaction.commit();
        // On this first call currentFragment is still null, so previousFragment stays null until a
        // second switch.
        showFragment(ShowMode.SHOW_DEFAULT, null, null);

        View llPhone = findViewById(R.id.ll_400_phone);
        if (llPhone != null && app != null) {
            // The phone row is visible only when the user culture is zh-CN, ignoring case.
            llPhone.setVisibility(getUserCulture().equalsIgnoreCase("zh-CN") ? View.VISIBLE : View.GONE);
        }
        // 启动消息分发线程
        DataMessageDispatcher dispatcher = DataMessageDispatcher.DispatcherHolder.instance;
        // target is assigned before the thread starts so the worker's first pass can already
        // deliver. Each call creates and starts a new thread, and the field then refers to it.
        dispatcher.target = this;
        dispatcher.workerThread = new Thread(dispatcher);
        dispatcher.workerThread.start();
    }


    /**
     * 把用户输入交给输入处理器
     */
    public final void sendUserInput(final BaseProcessor.UserInput userInput) {
        if (userInputHandler != null) {
            // The handler is assumed to be a NativeCdsProcessor; the input takes the processor's
            // current mode before it is handed over.
            NativeCdsProcessor processor = (NativeCdsProcessor) userInputHandler;
            // The input takes the processor's code as its mode before handleInput runs.
            userInput.mode = processor.code;
            processor.handleInput(userInput);
        } else {
            Log.e("DataStreamActivity", ">>>>>>>>>>>>>>>>>>activityUserInput is null,Unable to call");
        }
    }


    /**
     * 隐藏其他fragment显示当前传入Fragment
     *
     * @return 当前显示的Fragment
     */
    public final BaseDataStreamFragment switchFragment(ShowMode mode, BaseDataStreamFragment fragment, CDSMessage msg, Object syncLock) {
        // The search button is only offered while the default (DefaultDataStreamFragment) view is shown.
        findViewById(R.id.btn_search).setVisibility(fragment instanceof DefaultDataStreamFragment ? View.VISIBLE : View.GONE);

        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        // Every entry whose key differs from mode is hidden. With SHOW_PREV no key matches, so all
        // are hidden and then the requested fragment alone is shown.
        Iterator<Map.Entry<ShowMode, BaseDataStreamFragment>> iterator = fragmentsByMode.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ShowMode, BaseDataStreamFragment> entry = iterator.next();
            System.out.println(">>>hide Fragment:" + entry.getKey() + " ：" + entry.getValue());
            if (entry.getKey() != mode) {
                beginTransaction.hide(entry.getValue());
            }
        }
        beginTransaction.show(fragment);
        beginTransaction.commit();
        // The fragment is refreshed and given syncLock before any message reaches it, so
        // onCdsMessage sees the lock.
        fragment.onRefreshData();
        fragment.syncLock = syncLock;
        if (msg != null) {
            fragment.onCdsMessage(msg);
        }

        // The outgoing fragment becomes previous only if one was showing. Entering the selected
        // view, unless mode is SHOW_ZOOM, also calls onDataUpdated on the outgoing fragment.
        if (currentFragment != null) {
            previousFragment = currentFragment;
            if (mode != ShowMode.SHOW_ZOOM && fragment instanceof SelectedDataStreamFragment) {
                previousFragment.onDataUpdated();
            }
        }
        currentFragment = fragment;
        return currentFragment;
    }

    /**
     * 显示我们想要的fragment
     *
     * @param mode 枚举类
     */
    public final BaseDataStreamFragment showFragment(ShowMode mode, CDSMessage msg, Object syncLock) {
        if (mode == ShowMode.SHOW_PREV) {
            BaseDataStreamFragment prevFragment = previousFragment;
            // The message is passed separately here so prevFragment gets it after the switch, and
            // only once. previousFragment must already be set by an earlier switch.
            switchFragment(mode, prevFragment, null, syncLock);
            if (msg != null) {
                prevFragment.onCdsMessage(msg);
            }
            return prevFragment;
        }
        BaseDataStreamFragment curFragment = fragmentsByMode.get(mode);
        switchFragment(mode, curFragment, msg, syncLock);
        return curFragment;
    }

    public boolean isConnectedRecording = false;
    public boolean hasExportPending = false;

    /**
     * 显示数据流记录弹窗提示
     */
    public final void showRecordDialog() {
        MessageDialog messageDialog = new MessageDialog();
        // Recording with no export pending shows the recording text; every other combination shows
        // the export text.
        messageDialog.setContent(isConnectedRecording && !hasExportPending ? getString(R.string.toast_ds_recording_start) : hasExportPending ? getString(R.string.toast_ds_export_start) : getString(R.string.toast_ds_export_start));
        messageDialog.title = getString(R.string.title);
        messageDialog.show(this);
    }

    /**
     * 设置搜索状态
     */
    public final void setSearchMode(boolean active) {
        searchRootView.setVisibility(active ? View.GONE : View.VISIBLE);
        titleLayout.setVisibility(active ? View.GONE : View.VISIBLE);
        backLayout.setVisibility(active ? View.GONE : View.VISIBLE);
        fragmentContainer.setVisibility(active ? View.GONE : View.VISIBLE);
        searchPanel.setVisibility(active ? View.VISIBLE : View.GONE);
        searchRecyclerView.setVisibility(active ? View.VISIBLE : View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Opening the panel clears the query, focuses it and forces the keyboard up; closing it
        // hides the keyboard.
        if (!active) {
            imm.hideSoftInputFromWindow(searchPanel.getWindowToken(), 0);
        } else {
            searchEditText.setText("");
            searchEditText.requestFocus();
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
        }
        if (active) {
            // The adapter and list setup are built only on the first open, which returns early.
            // Later opens just refill the existing list.
            if (searchAdapter == null) {
                searchResults.clear();
                searchResults.addAll(pendingSearchItems);
                searchAdapter = new GenericAdapter<>(searchResults, this);
                searchAdapter.listener = new ItemSelectListener(this);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
                searchRecyclerView.setLayoutManager(layoutManager);
                ((SimpleItemAnimator) searchRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
                searchRecyclerView.addItemDecoration(new DividerDecoration(this, 1));
                searchRecyclerView.setAdapter(searchAdapter);
                return;
            }
            searchResults.clear();
            searchAdapter.notifyDataSetChanged();
            // The list is a snapshot of the labels at open time; labels collected afterwards
            // appear only when the panel is opened again.
            searchResults.addAll(pendingSearchItems);
            searchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            // From the line view the back button returns to the selected view; anywhere else it
            // runs the same path as the system back key.
            if (currentFragment instanceof DataStreamFragment) {
                showFragment(ShowMode.SHOW_SELECT, null, null);
                return;
            }
            onBackPressed();
        } else if (view.getId() == R.id.btn_search) {
            setSearchMode(true);
        } else if (view.getId() == R.id.labCancel) {
            setSearchMode(false);
        }
    }

    public long exitTime = 0;

    @Override
    public final void onBackPressed() {
        // Presses less than 700 ms after the previous press are ignored. exitTime is updated even
        // then, so taps at 0, 500 and 1000 ms are all dropped. The initial value of 0 lets the
        // first press through.
        long curTime =System.currentTimeMillis();
        long diff = curTime - exitTime;
        exitTime = curTime;
        if(diff <700){
            return;
        }
        if (searchRecyclerView.getVisibility() == View.VISIBLE) {
            setSearchMode(false);
            return;
        }
        // Leaving the selected view while recording or with an export pending only shows the
        // dialog.
        boolean showPrompt = currentFragment instanceof SelectedDataStreamFragment && (isConnectedRecording || hasExportPending);
        if (showPrompt) {
            showRecordDialog();
            return;
        }
        currentFragment.onResumeData();
        if (currentFragment instanceof DataStreamFragment || currentFragment instanceof ZoomSelectFragment) {
            // Line and zoom views return to previousFragment, using SHOW_SELECT if it is the
            // selected view and SHOW_DEFAULT otherwise.
            switchFragment(previousFragment instanceof DefaultDataStreamFragment ? ShowMode.SHOW_DEFAULT : previousFragment instanceof SelectedDataStreamFragment ? ShowMode.SHOW_SELECT : ShowMode.SHOW_DEFAULT, previousFragment, null, null);
            return;
        } else if (currentFragment instanceof SelectedDataStreamFragment && isCommandPending) {
            Log.e("DataStreamActivity", "退出命令还没执行结束，取消本次发送");
            return;
        }
        if (currentFragment instanceof SelectedDataStreamFragment) {
            ((SelectedDataStreamFragment) currentFragment).setRecyclerHidden(true);
        }
        isCommandPending = true;
        // Sends input code 0xFFFC with no payload. The flag is set first so repeats are caught by
        // the check above.
        BaseProcessor.UserInput input = new BaseProcessor.UserInput(0xFFFC, null);
        sendUserInput(input);
    }

    public boolean isCommandPending = false;

    @Override
    public final int getLayoutId() {
        // Row layout the search adapter uses for its items; bind puts each label into labText.
        return R.layout.item_search_layout;
    }

    public interface DataStreamFinishListener {
        void onFinish();
    }

    @Override
    public final void bind(Object itemData, ItemViewHolder holder, int position) {
        holder.setText(R.id.labText, (String) itemData);
    }

    public BatteryMonitor batteryReceiver;


    public boolean isRecording = false, isExporting = false;
    /** Set when the stream is reset and the page is being closed; data messages are then dropped. */
    public boolean pageInvalidated = false;

    /**
     * Synchronised on the activity, so callers on different threads switch fragments one at a
     * time.
     */
    public final synchronized BaseDataStreamFragment showFragmentSafely(ShowMode mode, CDSMessage msg, Object syncLock) {
        return showFragment(mode, msg, syncLock);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // 获取电池信息
        if (batteryReceiver != null) {
            // Redraws the indicator from the monitor's last status, since changes during pause may
            // have been missed.
            onBatteryStatusChanged(batteryReceiver.batteryStatus);
        }
    }

    public boolean isReceiverRegistered = false;

    @Override
    public final void onDestroy() {
        if (batteryReceiver != null) {
            Context context = batteryReceiver.context;
            // The receiver is unregistered from the context the monitor registered it with.
            if (context != null) {
                context.unregisterReceiver(batteryReceiver);
            }
        }
        if (isConnectedRecording && app != null) {
            // Any CSV recording still running is stopped, so it does not outlive the screen.
            app.diagnosticRunner.stopCsvRecord();
            isConnectedRecording = false;
        }
        boolean streamRunning = DataStreamStateHelper.streamRunning;
        super.onDestroy();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Cleared on each creation so the dispatcher forwards CDS messages to this instance again.
        pageInvalidated = false;
        Log.d("StreamActivity", "开始启动原生数据流");
        getWindow().getDecorView().setKeepScreenOn(true);  // 保持屏幕常亮
        boolean streamRunning = DataStreamStateHelper.streamRunning;
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0); // 禁用过渡动画
        initViews();
        // Read after initViews from the dispatcher singleton, so sendUserInput uses whatever
        // processor was set there.
        userInputHandler = DataMessageDispatcher.DispatcherHolder.instance.userInput;
        batteryReceiver = new BatteryMonitor(this, this);
        batteryReceiver.register();
    }

    @Override
    public final void onBatteryStatusChanged(BatteryStatus batteryStatus) {
        // A null status is ignored. A status of 1 shows the charging icon, and a negative measure
        // leaves the level display unchanged.
        if (batteryStatus == null) return;
        findViewById(R.id.iv_battery_charging).setVisibility(batteryStatus.status == 1 ? View.VISIBLE : View.GONE);
        if (batteryStatus.measure >= 0) {
            batteryView.setBattery(batteryStatus.measure);
            batteryValueView.setText(batteryStatus.measure + "%");
        }
    }

    public static final void start() {
        // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK. The other
        // flags bring an existing instance forward instead of stacking a new one.
        Intent intent = new Intent(AppContextHolder.getContext(), DataStreamActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        AppContextHolder.getContext().startActivity(intent);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full-screen immersive flags are reapplied on every focus change, but only on the device
        // model this check selects.
        if (DeviceUtils.isF500Model()) {
            // 设置系统UI可见性标志，包括隐藏导航栏和状态栏
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            // 设置全屏标志，隐藏状态栏
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }
    }
}
