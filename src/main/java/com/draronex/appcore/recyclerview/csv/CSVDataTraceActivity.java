/*
 * Shows a recorded CSV file as a list of line charts, one per data column, next to a battery
 * readout. onCreate points two RecyclerViews at one shared items list, then posts a message to
 * loadHandler. The handler turns the file into one text row per column and hands the rows to
 * populateChart. If that throws, the raw lines go to populateFromFallback, and if that also
 * throws, the chart list is hidden. The handler then turns the millisecond stamp at the end of the
 * file name into a readable title. start launches the screen with the path and a preview flag as
 * Intent extras, and the flag decides whether leaving needs a confirmation dialog.
 */
package com.draronex.appcore.recyclerview.csv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.datastream2.DataPoint;

import com.draronex.appcore.battery.BatteryStatus;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.widget.BatteryView;
import com.draronex.diagnostic.common.DeviceUtils;
import com.ralmezo.SMARTBT.R;

import app.datastream3.LocalizedActivity;
import app.datastream3.EnsureDialog;

import appcontext.AppContextHolder;

import app.velrinex.ChartLineBinder;
import app.velrinex.CompareItemBinder;
import app.velrinex.RefreshRunnable;
import app.velrinex.TraceButtonListener;
import app.velrinex.PanelToggleListener;

import datastream.adapter.GenericAdapter;

import dashboard.DividerDecoration;

import app.archive.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import battery.BatteryMonitor;

/**
 * CSV数据跟踪界面
 * 介绍:浏览和跟踪CSV格式数据
 */
public class CSVDataTraceActivity extends LocalizedActivity implements BatteryMonitor.BatteryStatusListener {
    /**
     * 文件名
     */
    public TextView fileNameText;
    /**
     * 左侧布局
     */
    public RelativeLayout leftTotalLayout;
    /**
     * 布局和折叠按钮
     */
    public LinearLayout leftPartLayout;
    public ImageView leftOpenStateImage;
    /**
     * 单位，名称
     */
    public RecyclerView yDataInfoRecycler, chartLineRecycler;
    /**
     * Both adapters are built over the same items list, so after any change to items both must be
     * notified to stay in step.
     */
    public GenericAdapter<DataPoint> yDataInfoAdapter;
    public GenericAdapter<CsvItemBean> chartLineAdapter;
    /**
     * 所有可选的数据
     */
    public LinkedList items = new LinkedList();
    //CSV文件路径
    public String csvFilePath;
    //是否从预览进入
    public boolean previewEnter;
    //CSV波形对应的坐标横坐标触摸线位置
    public TextView xAxisValueText;
    public static final int defaultValue = 0;
    public int selectedIndex = 0;
    public int currentIndex = 0;
    public final HashMap itemCache = new HashMap();
    //电池监听器
    public BatteryMonitor batteryMonitor;
    public boolean enabled = true;
    /**
     * 电池电量
     */
    public BatteryView batteryView;
    public TextView batteryValueText;
    //时间格式
    public SimpleDateFormat dateFormat;

    /**
     * This handler runs on the main looper, so parsing and chart population happen on the UI
     * thread, after onCreate has returned and the view binders are set.
     */
    public Handler loadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(@NonNull Message msg) {
            // 6536 is the only message handled here; onCreate sends it and onDestroy removes it.
            if (msg.what == 6536) {
                //按列读取CSV，每列转为一行：列名,值1,值2,...
                File file = new File(csvFilePath);
                List<String> dataLines = null;
                if (file.exists()) {
                    // Keys follow header order. If a header name repeats, there are fewer keys
                    // than header cells, so the last cells of each data row find no key and are
                    // dropped.
                    LinkedHashMap<String, LinkedList<String>> columns = new LinkedHashMap<>();
                    Reader fileReader = null;
                    BufferedReader reader = null;
                    try {
                        fileReader = new FileReader(file);
                        reader = new BufferedReader(fileReader);
                        int row = 0;
                        String line;
                        //遇到空行或文件结尾时停止
                        while (!TextUtils.isEmpty(line = reader.readLine())) {
                            // split drops trailing empty strings, so a row ending in commas yields
                            // fewer cells. The last columns then get no value for that row, which
                            // leaves the columns with unequal lengths.
                            String[] cells = line.split(",");
                            if (row == 0) {
                                for (String cell : cells) {
                                    columns.put(cell, new LinkedList<>());
                                }
                            } else {
                                int column = 0;
                                for (String key : columns.keySet()) {
                                    LinkedList<String> values = columns.get(key);
                                    // column counts keys in insertion order, and the inner loop
                                    // picks the cell whose index equals it, storing an empty cell
                                    // as N/A.
                                    for (int i = 0; i < cells.length; i++) {
                                        if (i == column) {
                                            values.add(TextUtils.isEmpty(cells[i]) ? "N/A" : cells[i]);
                                        }
                                    }
                                    columns.put(key, values);
                                    column++;
                                }
                            }
                            row++;
                        }
                        //列名放到每列的开头，遇到空列名时停止
                        for (String key : columns.keySet()) {
                            if (TextUtils.isEmpty(key)) {
                                break;
                            }
                            // After this step each list holds the name, then the first data row's
                            // cell (later read as the unit), then the values.
                            columns.get(key).add(0, key);
                        }
                        // Example: the header time,rpm followed by the rows s,r/min and 1000,800
                        // gives the rows "time,s,1000," and "rpm,r/min,800,". The trailing comma
                        // is discarded by the later split.
                        LinkedList<String> rows = new LinkedList<>();
                        for (String key : columns.keySet()) {
                            String rowText = "";
                            for (String value : columns.get(key)) {
                                rowText = rowText + value + ",";
                            }
                            rows.add(rowText);
                        }
                        // dataLines is set only once every step has succeeded, so any read error
                        // leaves it null.
                        dataLines = rows;
                    } catch (Exception e) {
                        //读取失败时dataLines保持为空
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException ignored) {
                            }
                        }
                        if (fileReader != null) {
                            try {
                                fileReader.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
                // A missing or unreadable file leaves dataLines null, so populateChart throws and
                // control passes to the second reader. A parse error, such as a non-numeric
                // timestamp, takes the same route.
                try {
                    populateChart(CSVDataTraceActivity.this, dataLines);
                } catch (Exception e) {
                    //加载失败尝试第2种加载方式
                    try {
                        dataLines = FileUtils.readLines(csvFilePath);
                        populateFromFallback(CSVDataTraceActivity.this, dataLines);
                    } catch (Exception e1) {
                        // Both loaders failed, so the list is emptied, the chart is hidden and the
                        // x-axis label shows 0.
                        items.clear();
                        xAxisValueText.setText("0");
                        chartLineRecycler.setVisibility(View.GONE);
                    }
                }

                try {
                    // This expects names like name_<millis>.csv. For engine_1500.csv, ms is 1500
                    // and displayName is engine. The title becomes engine_ followed by that
                    // instant formatted as yyyyMMddHHmmss in the default time zone.
                    String name = csvFilePath.substring(csvFilePath.lastIndexOf("/") + 1);
                    String ms = name.substring(name.lastIndexOf("_") + 1).replace(".csv", "");
                    String timeString = CSVDataTraceActivity.this.dateFormat.format(new Date(Long.parseLong(ms)));
                    String displayName = name.substring(0, name.lastIndexOf("_"));
                    CSVDataTraceActivity.this.fileNameText.setText(displayName + "_" + timeString);
                } catch (Exception e) {
                    // Any failure, such as a name with no underscore or a non-numeric stamp, falls
                    // back to the plain file name, or to the raw path if the file does not exist.
                    File f = new File(CSVDataTraceActivity.this.csvFilePath);
                    //获取文件名称
                    String fileName = f.exists() ? f.getName() : CSVDataTraceActivity.this.csvFilePath;
                    CSVDataTraceActivity.this.fileNameText.setText(fileName);
                }
            }
        }
    };

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        // Zero animation resources turn off the opening transition.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csv_data_trace);
        ((TextView)findViewById(R.id.labtitle)).setText(R.string.txt_csv_data_view);
        fileNameText = findViewById(R.id.tv_file_name);
        xAxisValueText = findViewById(R.id.tv_x_axis_value);

        //左布局总控件、布局和折叠按钮
        leftTotalLayout = findViewById(R.id.rv_left_total);
        leftPartLayout = findViewById(R.id.ll_left_part);
        leftOpenStateImage = findViewById(R.id.img_left_open_state);

        yDataInfoRecycler = findViewById(R.id.rcy_y_data_info);
        chartLineRecycler = findViewById(R.id.rcy_chartline);
        batteryView = findViewById(R.id.battery_view);
        batteryValueText = findViewById(R.id.tv_battery_value);

        RecyclerView.LayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        chartLineRecycler.setLayoutManager(manager);
        chartLineAdapter = new GenericAdapter<>(items);
        chartLineRecycler.setAdapter(chartLineAdapter);

        manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        yDataInfoRecycler.setLayoutManager(manager);
        yDataInfoAdapter = new GenericAdapter<>(items);
        yDataInfoRecycler.addItemDecoration(new DividerDecoration(CSVDataTraceActivity.this, 13));
        yDataInfoRecycler.setAdapter(yDataInfoAdapter);
        dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Intent intent = getIntent();
        csvFilePath = intent.getStringExtra("csvFilePath");
        previewEnter = intent.getBooleanExtra("previewEnter", false);
        // The list is cleared before loading because populateChart appends to items without
        // clearing it first.
        if (!TextUtils.isEmpty(csvFilePath)) {
            items.clear();
            yDataInfoAdapter.notifyDataSetChanged();
            chartLineAdapter.notifyDataSetChanged();
            // The load is deferred through the handler, so it runs only after the listeners and
            // binders below have been assigned.
            loadHandler.sendEmptyMessage(6536);
        } else {
            xAxisValueText.setText("0");
            items.clear();
            chartLineRecycler.setVisibility(View.GONE);
        }
        findViewById(R.id.btn_back).setOnClickListener(new TraceButtonListener(this));
        leftOpenStateImage.setOnClickListener(new PanelToggleListener(this));
        chartLineAdapter.viewBinder = new ChartLineBinder(this);
        yDataInfoAdapter.viewBinder = new CompareItemBinder(this);
        // The monitor is registered here and unregistered in onDestroy through the context it
        // stores.
        batteryMonitor = new BatteryMonitor(this, this);
        batteryMonitor.register();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        //释放电池广播监听器
        if (batteryMonitor != null) {
            Context context = batteryMonitor.context;
            if (context != null)
                context.unregisterReceiver(batteryMonitor);
        }
        if (items != null)
            items.clear();
        if (loadHandler != null) {
            // This drops a load still queued if the activity closes before the message was
            // handled.
            loadHandler.removeMessages(6536);
            loadHandler = null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (batteryMonitor != null) {
            // Reapplies the last known battery state so the display is current when the activity
            // comes back to the front.
            onBatteryStatusChanged(batteryMonitor.batteryStatus);
        }
    }

    /**
     * Fallback CSV loading path: parses "value#time" format cells.
     */
    public static void populateFromFallback(CSVDataTraceActivity self, List<String> dataLines) {
        // The list starts empty because populateChart may have added beans before it threw.
        self.items.clear();
        self.yDataInfoAdapter.notifyDataSetChanged();
        self.chartLineAdapter.notifyDataSetChanged();
        // The first line is a header and is skipped, so a list of one line or fewer leaves nothing
        // to plot.
        if (dataLines.size() <= 1) {
            return;
        }
        for (int i = 1; i < dataLines.size(); i++) {
            CsvItemBean bean = new CsvItemBean();
            String line = dataLines.get(i);
            // Each line holds a name, a unit, then value#time cells, and subList stops before the
            // last cell. Example: rpm,r/min,800#1000,810#2000,x gives the points (800, 1000) and
            // (810, 2000).
            List<String> cells = Arrays.asList(line.split(","));
            bean.name = cells.get(0);
            bean.unit = cells.get(1);
            List<String> cellData = cells.subList(2, cells.size() - 1);
            List<DataPoint> points = new ArrayList<>();
            for (String cell : cellData) {
                DataPoint point = new DataPoint();
                // A single cell without # abandons the whole load: the list is emptied and the
                // chart hidden, including any series already added.
                if (!cell.contains("#")) {
                    self.xAxisValueText.setText("0");
                    self.items.clear();
                    self.chartLineRecycler.setVisibility(View.GONE);
                    self.refreshAdapters();
                    return;
                }
                String[] parts = cell.split("#");
                // A bad value becomes 0. A bad or absent time part still throws from the catch and
                // ends this method with the exception.
                try {
                    point.time = Long.parseLong(parts[1]);
                    point.value = Float.parseFloat(parts[0]);
                } catch (Exception e) {
                    point.value = 0;
                    point.time = Long.parseLong(parts[1]);
                }
                points.add(point);
            }
            bean.xPoints = points;
            self.items.add(bean);
            self.chartLineRecycler.setVisibility(View.VISIBLE);
        }
        dataLines.clear();
        self.refreshAdapters();
    }

    /**
     * Populates the chart adapters from the given column rows; the first row
     * holds the timestamps of the data points.
     */
    public static void populateChart(CSVDataTraceActivity self, List<String> dataLines) {
        // This expects the transposed rows built by loadHandler. The first row is the first CSV
        // column, and its cells from index 2 on are the timestamps; each other row is a name, a
        // unit, then values. A null list throws here.
        if (dataLines.size() <= 1) {
            self.chartLineRecycler.setVisibility(View.GONE);
            return;
        }
        self.chartLineRecycler.setVisibility(View.VISIBLE);
        String timeLine = dataLines.get(0);
        String[] timeCells = timeLine.split(",");
        List<String> timePoints = Arrays.asList(timeCells);
        for (int i = 1; i < dataLines.size(); i++) {
            String dataLine = dataLines.get(i);
            String[] dataCells = dataLine.split(",");
            List<String> dataPoints = Arrays.asList(dataCells);
            CsvItemBean bean = new CsvItemBean();
            bean.name = dataPoints.get(0);
            bean.unit = dataPoints.get(1);
            List<DataPoint> points = new ArrayList<>();
            // Value j is paired with timestamp j of the first row, so a column longer than the
            // time column throws. A non-numeric value becomes 0, but a bad timestamp throws from
            // the catch.
            for (int j = 2; j < dataPoints.size(); j++) {
                DataPoint point = new DataPoint();
                try {
                    float value = Float.parseFloat(dataPoints.get(j));
                    point.value = value;
                    point.time = Long.parseLong(timePoints.get(j));
                } catch (Exception e) {
                    // for bad content
                    point.value = 0;
                    point.time = Long.parseLong(timePoints.get(j));
                }
                points.add(point);
            }
            bean.xPoints = points;
            self.items.add(bean);
            self.chartLineRecycler.setVisibility(View.VISIBLE);
        }
        dataLines.clear();
        // The adapter refresh is handed to RefreshRunnable on the UI thread; this method does not
        // notify the adapters itself.
        self.runOnUiThread(new RefreshRunnable(self));
    }

    /**
     * Exits the activity, showing an EnsureDialog only when this activity was
     * entered from preview.
     */
    public final void exitWithConfirm() {
        // Only an entry from preview needs confirming. Confirming starts DataStreamActivity,
        // clears its stored search path and closes this screen.
        if (previewEnter) {
            EnsureDialog dialog = new EnsureDialog(this);
            dialog.listener = (v) -> {
                DataStreamActivity.start();
                DataStreamActivity.sLastSearchPath = "";
                this.finish();
            };
            dialog.show();
        } else {
            finish();
        }
    }

    public final void refreshAdapters() {
        chartLineAdapter.notifyDataSetChanged();
        yDataInfoAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onBackPressed() {
        exitWithConfirm();
    }

    @Override
    public final void onBatteryStatusChanged(BatteryStatus status) {
        if (status == null) return;
        // A status of 1 shows the charging icon, and a negative measure leaves the level display
        // unchanged.
        findViewById(R.id.iv_battery_charging)
                .setVisibility(status.status == 1 ? View.VISIBLE : View.GONE);
        if (status.measure >= 0) {
            batteryView.setBattery(status.measure);
            batteryValueText.setText(status.measure + "%");
        }
    }

    public static final void open(String filePath, boolean previewEnter) {
        start(filePath, previewEnter);
    }

    /**
     * 启动CSV数据查看界面
     */
    public static final void start(String filePath, boolean previewEnter) {
        // An empty path launches nothing. In preview mode the path is stored in
        // DataStreamActivity.sLastSearchPath, which the confirm dialog in exitWithConfirm later
        // clears.
        if (TextUtils.isEmpty(filePath))
            return;

        if (previewEnter)
            DataStreamActivity.sLastSearchPath = filePath;
        Intent intent = new Intent(AppContextHolder.getContext(), CSVDataTraceActivity.class);
        // NEW_TASK allows the launch from a context that is not an Activity. SINGLE_TOP together
        // with CLEAR_TOP delivers the intent to a running instance instead of stacking another
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("csvFilePath", filePath);
        intent.putExtra("previewEnter", previewEnter);
        AppContextHolder.getContext().startActivity(intent);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive full screen is used only on that model, and it is applied again on every focus
        // change.
        if (DeviceUtils.isF500Model()) {
            getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
