/*
 * Shows a live data stream as a two-column list of named values plus a combined line chart, and
 * can record it to CSV. Incoming CDSMessages reach onCdsMessage: a first or showMode message
 * rebuilds items, the pgId index and one DataSeries per index entry, while later messages
 * overwrite values in place by pgId; either way refreshValues then appends each value to its
 * series. The adapter shares the items list and draws rows through bind. Clicks drive pause, zoom,
 * exit and the record/export cycle, which ExportStartListener ends through exportDialog. initViews
 * must run before onPostInit, which attaches the adapter to listView.
 */
package app.datastream4;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import appcontext.AppContextHolder;
import app.datastream2.BaseDataStreamFragment;
import app.datastream2.DataSeries;
import app.datastream2.ShowMode;
import app.datastream3.PathConfirmDialog;
import app.datastream3.RecordTimer;

import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.ralmezo.SMARTBT.R;

import dashboard.DividerDecoration;

import datastream.adapter.GenericAdapter;
import datastream.adapter.ItemViewHolder;

import diagnosis.paths.RecordPaths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

public class DataStreamFragment extends BaseDataStreamFragment implements View.OnClickListener,
        GenericAdapter.ViewBinder<CDSMessage.CDSItem> {
    public Button exportButton;
    public Button recordButton;
    public Button exitButton;
    public Button stopButton;
    public CombineLineView lineView;
    public LinearLayout recordLayout;
    public LinearLayout checkNumberLayout;
    public LinearLayout headLayout;
    public TextView zoomXLabel;
    public TextView zoomYLabel;
    public RecyclerView listView;
    /**
     * When true, incremental updates in onCdsMessage are dropped; a full rebuild still runs and
     * clears it, as do resume, data updates and becoming visible with a pending show.
     */
    public boolean paused = false;
    public static final int DEFAULT_INDEX = 0;
    public TextView pathValueView;
    public TextView frameValueView;
    public TextView recordTimeView;
    /**
     * Set by onRefreshData and consumed in onHiddenChanged the next time the fragment becomes
     * visible, when lineData is handed to lineView.
     */
    public boolean pendingShow;
    public TextView checkedCountView;
    public TextView totalCountView;
    public RecordTimer recordTimer;
    /**
     * Number of messages received while recording, shown in frameValueView; ExportStartListener
     * sets it back to 0 when the record stops.
     */
    public int frameCount;
    /**
     * True from starting a CSV record with the export button until the export dialog is confirmed;
     * decides which of the two the export button does.
     */
    public boolean recording;
    public ImageView lineToggleIcon;
    /**
     * Same list object the adapter was built on in the constructor; the code only clears and
     * refills it and never reassigns it.
     */
    public ArrayList<CDSMessage.CDSItem> items;
    public GenericAdapter<CDSMessage.CDSItem> adapter;
    /**
     * One DataSeries per pgIdIndex entry, built by buildLineList; refreshValues reads it at the
     * position pgIdIndex gives for a pgId.
     */
    public ArrayList<DataSeries> lineData = new ArrayList<>();
    public PathConfirmDialog exportDialog;

    /**
     * Appends the current value of every indexed item to its series, then starts the chart once
     * any series holds two or more points.
     */
    public final void refreshValues() {
        CombineLineView combineLineView = this.lineView;
        if (combineLineView != null) {
            combineLineView.getZoomX();
            this.lineView.getXcount();
        }
        // Used as a flag: becomes 1 when any series has more than one point after this round.
        int currentPoint = 0;
        for (int i = 0; i < this.items.size(); i++) {
            if (pgIdIndex.containsKey(this.items.get(i).pgId)) {
                int seriesId = pgIdIndex.get(this.items.get(i).pgId);
                DataSeries series = this.lineData.get(seriesId);
                // A value that does not parse as a float, such as a text status, is plotted as
                // 0.0, so each series still gains one point per message.
                float value = 0.0F;
                try {
                    value = Float.parseFloat(this.items.get(i).value);
                } catch (Exception ignored) {
                }
                series.addPoint(value);
                if (series.points.size() > 1) {
                    currentPoint = 1;
                }
            }
        }
        if (this.lineView != null && currentPoint != 0) {
            this.lineView.start();
        }
    }

    /**
     * Drops all items, the index and the series and resets chart zoom, refreshing both zoom
     * labels; the next message then takes the full-rebuild path in onCdsMessage because items is
     * empty.
     */
    @Override
    public final void onResumeData() {
        this.paused = false;
        this.items.clear();
        pgIdIndex.clear();
        this.lineData.clear();
        if (this.lineView != null) {
            this.lineView.resetZoom();
            this.zoomXLabel.setText("X" + this.lineView.getZoomXNumber());
            this.zoomYLabel.setText("X" + this.lineView.getZoomY());
        }
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the adapter on the empty items list up front, so it exists before initViews and
     * onPostInit attach it to listView.
     */
    public DataStreamFragment() {
        Pattern.compile("[0-9]*\\.?[0-9]+");
        this.pendingShow = false;
        this.items = new ArrayList<>();
        this.adapter = new GenericAdapter<>(items, this);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Synchronized so that handling of one message, with its list and index updates, does not
     * interleave with another on this fragment.
     */
    @Override
    public final synchronized void onCdsMessage(CDSMessage cdsMessage) {
        if (this.items == null) {
            return;
        }
        // Each message counts as one frame while a CSV record is running.
        if (this.recording) {
            this.frameCount++;
            this.frameValueView.setText("" + this.frameCount);
        }
        // Full rebuild when nothing is shown yet or the message is in showMode; this path also
        // clears paused.
        if (this.items.size() == 0 || cdsMessage.showMode) {
            this.items.clear();
            pgIdIndex.clear();
            this.lineData.clear();
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
            Collections.addAll(this.items, cdsMessage.items);
            if (adapter != null) {
                // The second argument is the item count capped at 8: 12 items give 8, 5 items give
                // 5.
                notifyVisibleRange(0, this.items.size() < 8 ? this.items.size() : 8);
            }
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
            // The index must be built from the new items before buildLineList, which creates one
            // series per index entry.
            buildPgIdIndex(this.items); // 建立索引
            this.buildLineList();
            this.paused = false;
        } else {
            // While paused the shown values stay frozen and the message is dropped, skipping the
            // count labels and the chart update below as well.
            if (this.paused) {
                return;
            }
            CDSMessage.CDSItem[] cdsItems = cdsMessage.items;
            if (cdsItems != null) {
                int n = cdsItems.length;
                for (int i = 0; i < n; i++) {
                    // Items whose pgId is not in the index are skipped.
                    if (pgIdIndex.containsKey(cdsMessage.items[i].pgId)) {
                        int index = pgIdIndex.get(cdsMessage.items[i].pgId);
                        this.items.get(index).value = cdsMessage.items[i].value;
                        this.items.get(index).unit = cdsMessage.items[i].unit;
                        // A single-item message refreshes just that row; larger messages refresh
                        // the whole window below instead.
                        if (n == 1) {
                            adapter.notifyItemChanged(index);
                        }
                    }
                }
                // Refreshes rows winLeftIndex..winRightIndex inclusive: 4 and 9 give 6 rows
                // starting at 4.
                if (n > 1) {
                    adapter.notifyItemRangeChanged(cdsMessage.winLeftIndex,
                            cdsMessage.winRightIndex - cdsMessage.winLeftIndex + 1);
                }
                // Drops the message's items once their values have been copied into the shown
                // list.
                cdsMessage.items = null;
            }
        }
        // Both labels take the adapter's item count, so 10 items read 10/ and 10.
        if (this.checkedCountView != null) {
            this.checkedCountView.setText(this.adapter.getItemCount() + "/");
            this.totalCountView.setText("" + this.adapter.getItemCount());
        }
        this.refreshValues();
    }

    /**
     * Creates one DataSeries per pgIdIndex entry, tagged with the entry's position and given
     * colours from CombineLineView.COLORS in turn.
     */
    public final void buildLineList() { // 建立列表
        ArrayList<DataSeries> lineData = this.lineData;
        if (lineData != null || lineData.size() == 0) {
            int index = 0;
            for (Map.Entry<Long, Integer> entry : pgIdIndex.entrySet()) {
                int integer = entry.getValue();
                Long pgId = entry.getKey();
                DataSeries dataSeries = new DataSeries();
                dataSeries.seriesId = integer;
                dataSeries.lineColor = CombineLineView.COLORS[index];
                this.lineData.add(dataSeries);
                // colours start over once all of them are used
                if (++index >= CombineLineView.COLORS.length) {
                    index = 0;
                }
            }
        }
    }

    // adapter回调
    @Override
    public final int getLayoutId() {
        return R.layout.item_combine_layout;
    }

    /**
     * Fills a row with the item's name, value and unit, shades it by position and colours its
     * swatch by position.
     */
    @Override
    public final void bind(Object item, ItemViewHolder viewHolder, int index) {
        CDSMessage.CDSItem entity = (CDSMessage.CDSItem) item;
        viewHolder.setText(R.id.labshowItemName, entity.name);
        viewHolder.setText(R.id.labshowItemValue, entity.value);
        viewHolder.setText(R.id.labshowItemUnit, entity.unit);
        View v = viewHolder.findView(R.id.item_layout);
        int i = R.color.ds_item_bg_1;
        // In the two-column grid positions 2,3 and 6,7 form rows 1 and 3, so the first four rows
        // alternate shades; from position 8 on every row uses the first shade.
        if (index == 2 || index == 3 || index == 6 || index == 7) {
            i = R.color.ds_item_bg_2; // 每2个换个颜色
        }
        v.setBackgroundResource(i);
        ImageView imgview = (ImageView) viewHolder.findView(R.id.imgColor);
        // The swatch colour repeats every 8 positions, so position 9 uses COLORS[1].
        imgview.setBackgroundColor(CombineLineView.COLORS[index % 8]);
    }

    /**
     * Calls lineView.stop with no null check, so it needs initViews to have found lineView; then
     * clears everything through onResumeData.
     */
    @Override
    public final void onDataUpdated() {
        this.paused = false;
        this.lineView.stop();
        this.onResumeData();
    }

    /**
     * Only marks that a refresh is due; the chart is fed again when the fragment next becomes
     * visible.
     */
    @Override
    public final void onRefreshData() {
        this.pendingShow = true;
    }

    @Override
    public final int getFragmentLayoutId() {
        return R.layout.fragment_combine_layout;
    }

    /**
     * Sets up a two-column grid list and finds every view used later; all four buttons, both zoom
     * areas, the refresh button and the line toggle route their clicks to onClick.
     */
    @Override
    public final void initViews() {
        this.paused = false;
        this.listView = (RecyclerView) this.findView(R.id.lv);
        GridLayoutManager manager = new GridLayoutManager(AppContextHolder.getContext(), 2);
        listView.addItemDecoration(new DividerDecoration(AppContextHolder.getContext(), 0));
        listView.setLayoutManager(manager);
        // Turning off change animations keeps rows from cross-fading on every per-message value
        // update.
        RecyclerView.ItemAnimator animator = listView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        this.lineView = (CombineLineView) this.findView(R.id.lineView);
        this.headLayout = (LinearLayout) this.findView(R.id.layout_head);
        this.checkedCountView = (TextView) this.findView(R.id.tv_checked_count);
        this.totalCountView = (TextView) this.findView(R.id.tv_total_count);
        this.lineToggleIcon = (ImageView) this.findView(R.id.imgshowLine);
        this.lineToggleIcon.setBackgroundResource(R.mipmap.img_up);
        this.zoomYLabel = (TextView) this.findView(R.id.lab_ZoomOut);
        this.zoomXLabel = (TextView) this.findView(R.id.lab_ZoomIn);
        this.exportButton = (Button) this.findView(R.id.btn_export_data);
        this.recordButton = (Button) this.findView(R.id.btn_record_data);
        this.recordLayout = (LinearLayout) this.findView(R.id.layoutRecord);
        this.checkNumberLayout = (LinearLayout) this.findView(R.id.layoutCheckNumber);
        this.exitButton = (Button) this.findView(R.id.btn_exit);
        this.stopButton = (Button) this.findView(R.id.btn_stop);
        this.pathValueView = (TextView) this.findView(R.id.labPathValue);
        this.frameValueView = (TextView) this.findView(R.id.labFrameValue);
        this.recordTimeView = (TextView) this.findView(R.id.labRecordTimeValue);
        this.exportButton.setOnClickListener(this);
        this.recordButton.setOnClickListener(this);
        this.exitButton.setOnClickListener(this);
        this.stopButton.setOnClickListener(this);
        this.findView(R.id.layoutX).setOnClickListener(this);
        this.findView(R.id.layoutY).setOnClickListener(this);
        this.findView(R.id.btn_refresh).setOnClickListener(this);
        this.lineToggleIcon.setOnClickListener(this);
    }

    /**
     * Needs listView from initViews to attach the adapter; the export confirm dialog made here
     * ends recording through ExportStartListener.
     */
    @Override
    public final void onPostInit() {
        this.exportDialog = new PathConfirmDialog(this.getActivity());
        this.exportDialog.listener = new ExportStartListener(this);
        this.listView.setAdapter(this.adapter);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.lineView != null) {
            // Stops the chart on teardown; any exception from stop is ignored so destruction still
            // completes.
            try {
                this.lineView.stop();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The record button blinks while the activity reports a connected recording and stops
        // blinking otherwise, checked again on every visibility change.
        if (this.activity != null && this.activity.isConnectedRecording) {
            this.startBlink(this.findView(R.id.btn_record_data));
        } else {
            this.clearBlink(this.findView(R.id.btn_record_data));
        }
        // When shown with a refresh pending, feeds lineData to the chart again and resumes it; as
        // paused was just reset, the stop button always reads btn_stop here.
        if (!hidden && this.pendingShow) {
            this.paused = false;
            this.pendingShow = false;
            this.lineView.setmListXLine(this.lineData);
            this.lineView.setPaused(false);
            Button stopButton = (Button) this.findView(R.id.btn_stop);
            stopButton.setText(this.paused ? R.string.btn_replay : R.string.btn_stop);
        }
    }

    @Override
    public void onClick(View view) {
        // Every click first shows the check-count layout; the export branch hides it again.
        this.checkNumberLayout.setVisibility(View.VISIBLE);
        if (view.getId() == R.id.btn_exit) {
            // Exit pauses and empties the list, index and series, then asks the activity to show
            // the selection screen.
            this.paused = true;
            this.items.clear();
            pgIdIndex.clear();
            this.lineData.clear();
            this.adapter.notifyDataSetChanged();
            if (this.listener != null) {
                ((DataStreamActivity) this.listener).showFragmentSafely(ShowMode.SHOW_SELECT, null, null);
            }
        } else if (view.getId() == R.id.btn_stop) {
            // Stop toggles pause; the button label names the action that undoes it, and the chart
            // pauses in step.
            this.paused = !this.paused;
            Button stopButton = (Button) this.findView(R.id.btn_stop);
            stopButton.setText(this.paused ? R.string.btn_replay : R.string.btn_stop);
            this.lineView.setPaused(this.paused);
        } else if (view.getId() == R.id.imgshowLine) {
            if (this.headLayout.getVisibility() == View.VISIBLE) {
                this.headLayout.setVisibility(View.GONE);
            } else {
                this.headLayout.setVisibility(View.VISIBLE);
            }
            this.lineToggleIcon.setBackgroundResource(this.headLayout.getVisibility() == View.VISIBLE ?
                    R.mipmap.img_up : R.mipmap.img_dow);
        } else if (view.getId() == R.id.layoutX) {
            this.lineView.cycleZoom();
            this.lineView.invalidate();
            this.zoomXLabel.setText("X" + this.lineView.getZoomXNumber());
        } else if (view.getId() == R.id.layoutY) {
            CombineLineView combineLineView = this.lineView;
            // Y zoom cycles through 1..3
            if (++combineLineView.zoomY > 3) {
                // From 3 the increment gives 4, so it wraps to 1.
                combineLineView.zoomY = 1;
            }
            combineLineView.setZoomY(combineLineView.zoomY);
            this.lineView.invalidate();
            this.zoomYLabel.setText("X" + this.lineView.getZoomY());
        } else if (view.getId() == R.id.btn_refresh) {
            // Resets chart zoom and writes X1 into both labels without reading them back from
            // lineView.
            this.lineView.resetZoom();
            this.zoomXLabel.setText("X1");
            this.zoomYLabel.setText("X1");
        } else if (view.getId() == R.id.btn_export_data) {
            // Export hides the record, exit and stop buttons and shows the record layout for the
            // whole recording.
            this.recordLayout.setVisibility(View.VISIBLE);
            this.checkNumberLayout.setVisibility(View.GONE);
            this.recordButton.setVisibility(View.GONE);
            this.exitButton.setVisibility(View.GONE);
            this.stopButton.setVisibility(View.GONE);
            if (this.recording) {
                // A press while recording opens the path confirm dialog; its confirmation stops
                // the record.
                PathConfirmDialog dialog = this.exportDialog;
                dialog.dialog.show();
                dialog.dialog.getWindow().setContentView(dialog.dialogView);
            } else {
                // 开始录制
                if (this.getActivity() != null) {
                    // A first press starts recording: the timer writes into recordTimeView, the
                    // path label shows the CSV records path, and the activity's runner starts a
                    // CSV record titled with the export title string.
                    this.recording = true;
                    this.recordTimer = new RecordTimer(recordTimeView);
                    this.recordTimer.timer.start();
                    String newFileName = RecordPaths.getCsvRecordsPath(AppContextHolder.getContext());
                    this.pathValueView.setText(newFileName);
                    String title = this.getResources().getString(R.string.data_stream_Export_title);
                    DataStreamActivity activity2 = (DataStreamActivity) this.getActivity();
                    activity2.app.diagnosticRunner.startCsvRecord(title);
                    this.startBlink(view);
                }
            }
            this.checkNumberLayout.setVisibility(View.GONE);
        } else if (view.getId() == R.id.btn_record_data) {
            // The record button's behaviour is left to toggleRecording from the base fragment.
            this.toggleRecording(view);
        }
    }
}
