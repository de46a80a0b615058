/*
 * Shows the selected data-stream items as a vertical list or as a two-column grid of line charts,
 * and lets the user pause, record and export the stream to CSV. Incoming CDSMessage objects arrive
 * through onCdsMessage. A show-mode message, or the first message into an empty list, rebuilds
 * items and the pgId-to-row index; later messages overwrite the value and unit of matching rows in
 * place. The export button runs a two-press cycle: the first press starts CSV recording and the
 * timer, the second opens the path dialog. That dialog's onConfirm stops recording and offers a
 * rename, which finishExport carries out. Refreshes go through the inherited handler with short
 * delays, so onDestroy empties its queue.
 */
package app.datastream4;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.datastream2.ActivityCallback;
import app.datastream2.BaseDataStreamFragment;
import app.datastream2.ShowMode;
import app.datastream3.MessageDialog;
import app.datastream3.PathConfirmDialog;
import app.datastream3.RecordTimer;
import app.datastream3.RenameDialog;

import com.peldatix.NetworkTaskRunnable;
import com.peldatix.PluginDispatchTask;
import com.draronex.appcore.diagnosis.BaseProcessor;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.ralmezo.SMARTBT.R;

import appcontext.AppContextHolder;

import dashboard.DividerDecoration;

import datastream.adapter.DataStreamAdapter;

import diagnosis.paths.RecordPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class SelectedDataStreamFragment extends BaseDataStreamFragment implements View.OnClickListener, PathConfirmDialog.ConfirmListener {
    public static final int UNSET_INDEX = 0;
    public DataStreamAdapter adapter;
    /**
     * True once the recycler's view cache has been sized to the item count; onDataUpdated clears
     * it so the next in-place update sizes it again.
     */
    public boolean cacheSizeSet;
    public TextView checkedCountView;
    public View checkNumberLayout;
    public View columnLayout;
    public View referenceLineView;
    public View referenceView;
    public TextView totalCountView;
    /**
     * While true, in-place value updates in onCdsMessage are dropped, charts are locked and
     * isReadOnly reports true; list rebuilds still happen.
     */
    public boolean paused = false;
    public RecordTimer recordTimer = null;
    /**
     * True between the first and second press of the export button; while set, each message bumps
     * frameCount and onResumeData only shows the recording tip.
     */
    public boolean recording;
    /**
     * Message that last rebuilt the list; curve fusion does nothing while it is null.
     */
    public CDSMessage lastMessage = null;
    public Button showLineButton;
    public RecyclerView recyclerView;
    public View recordLayout;
    public TextView pathView;
    public TextView frameView;
    public TextView recordTimeView;
    public int frameCount;
    /**
     * Set when a full list is requested; the next show-mode message is then handed to the default
     * view instead of being loaded here, and the flag is cleared.
     */
    public boolean showAllPending;
    public ArrayList<CDSMessage.CDSItem> items;
    public PathConfirmDialog exportDialog;
    public MessageDialog recordingTip;
    /**
     * File returned when CSV recording stops; exportDir is its parent folder, where finishExport
     * puts the renamed file.
     */
    public File exportFile;
    public String exportDir;

    /* Refreshes the visible rows once scrolling has stopped. */
    class ScrollIdleListener extends RecyclerView.OnScrollListener {
        public ScrollIdleListener() {
        }

        @Override
        public final void onScrollStateChanged(@NonNull RecyclerView recyclerView, int state) {
            super.onScrollStateChanged(recyclerView, state);
            // State 0 is RecyclerView.SCROLL_STATE_IDLE, so rows are refreshed once the list
            // settles rather than on every scroll frame.
            if (state == 0) {
                SelectedDataStreamFragment.this.notifyVisibleRange(0, SelectedDataStreamFragment.this.items.size() - 1);
            }
        }
    }

    @Override
    public final void onDataUpdated() {
        // Lets the next in-place update resize the view cache to the new item count.
        this.cacheSizeSet = false;
    }

    /* Renames the exported CSV with a timestamp suffix and optionally opens it. */
    public static void finishExport(SelectedDataStreamFragment fragment, String fileName, boolean openAfter) {
        File file;
        // Example: "trip.csv" becomes "trip_<millis>.csv", and "trip" becomes the same name, with
        // the timestamp inserted before the extension.
        if (fileName.endsWith(".csv")) {
            StringBuilder suffix = new StringBuilder("_");
            suffix.append(System.currentTimeMillis());
            suffix.append(".csv");
            file = new File(fragment.exportDir, fileName.replace(".csv", suffix.toString()));
        } else {
            StringBuilder nameBuilder = new StringBuilder(fileName).append("_");
            nameBuilder.append(System.currentTimeMillis());
            nameBuilder.append(".csv");
            file = new File(fragment.exportDir, nameBuilder.toString());
        }
        // The toast shows whenever the file is not opened: on rename failure, on a plain save
        // (openAfter false), or when no activity is bound.
        if (fragment.exportFile.renameTo(file) && openAfter && fragment.activity != null) {
            String absolutePath = file.getAbsolutePath();
            if (!TextUtils.isEmpty(absolutePath)) {
                CSVDataTraceActivity.start(absolutePath, true);
            }
        } else {
            // 0 is Toast.LENGTH_SHORT.
            Toast.makeText(fragment.getContext(), fragment.getResources().getString(R.string.data_csv_collect_text), 0).show();
        }
    }

    /**
     * Binds to an activity with a fresh empty item list and adapter, clears the pgId index so no
     * stale row is targeted, and clears any charts; onPostInit keeps this adapter if it already
     * exists.
     */
    public final void bindActivity(DataStreamActivity dataStreamActivity) {
        this.activity = dataStreamActivity;
        ArrayList<CDSMessage.CDSItem> list = this.items = new ArrayList<>();
        this.adapter = new DataStreamAdapter(dataStreamActivity, list);
        this.pgIdIndex.clear();
        onPauseData();
    }

    @Override
    public final void onExpandToggled() {
        scheduleRefresh();
    }

    /**
     * Only swaps the activity reference; items and adapter stay as they are.
     */
    public final void attachActivity(DataStreamActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getFragmentLayoutId() {
        return R.layout.fragment_select_new;
    }

    @Override
    public final void initViews() {
        columnLayout = findView(R.id.layout_column);
        showLineButton = (Button) findView(R.id.btn_show_all_line);
        recordLayout = findView(R.id.layoutRecord);
        checkedCountView = (TextView) findView(R.id.tv_checked_count);
        totalCountView = (TextView) findView(R.id.tv_total_count);
        recyclerView = (RecyclerView) findView(R.id.recycler_view);
        pathView = (TextView) findView(R.id.labPathValue);
        frameView = (TextView) findView(R.id.labFrameValue);
        recordTimeView = (TextView) findView(R.id.labRecordTimeValue);
        checkNumberLayout = findView(R.id.layoutCheckNumber);
        referenceView = findView(R.id.tv_item_reference_value);
        referenceLineView = findView(R.id.tv_item_reference_value_line);
        // Buttons start enabled; onResumeData and hiding the fragment disable them until it is
        // shown again.
        setButtonsEnabled(true);
    }

    @Override
    public final void onViewReady() {
        findView(R.id.btn_show_all).setOnClickListener(this);
        findView(R.id.btn_curve_fusion).setOnClickListener(this);
        findView(R.id.btn_export_data).setOnClickListener(this);
        findView(R.id.btn_record_data).setOnClickListener(this);
        findView(R.id.btn_pause_data).setOnClickListener(this);
        this.showLineButton.setOnClickListener(this);
        // The adapter calls back into this fragment and reports to the shared UsbCommCallback
        // instance.
        DataStreamAdapter dataStreamAdapter = this.adapter;
        dataStreamAdapter.callback = this;
        dataStreamAdapter.listener = UsbCommCallback.INSTANCE;
        this.recyclerView.addOnScrollListener(new ScrollIdleListener());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_show_all) {
            boolean refused = false;
            // Show-all is refused while this fragment is current and the activity is recording or
            // holds a pending export; the activity then shows its record dialog instead.
            if ((((DataStreamActivity) getActivity()).currentFragment instanceof SelectedDataStreamFragment) && (((DataStreamActivity) getActivity()).isConnectedRecording || ((DataStreamActivity) getActivity()).hasExportPending)) {
                refused = true;
            }
            if (refused) {
                ((DataStreamActivity) getActivity()).showRecordDialog();
                return;
            }
            // Resets to unpaused list mode, hides the list until the data arrives, and asks the
            // activity for it with request code 65532 and no payload; onCdsMessage clears
            // showAllPending when the show-mode reply comes.
            onResumeData();
            setRecyclerHidden(true);
            BaseProcessor.UserInput queryRequest = new BaseProcessor.UserInput(65532, null);
            ActivityCallback activityCallback = this.listener;
            if (activityCallback != null) {
                ((DataStreamActivity) activityCallback).sendUserInput(queryRequest);
            }
            this.showAllPending = true;
            return;
        }
        if (view.getId() == R.id.btn_curve_fusion) {
            if (this.lastMessage == null) {
                return;
            }
            // Curve fusion hands the line view a copy of the last message whose items are the
            // current rows with their latest values; showMode is set on lastMessage itself before
            // copying.
            CDSMessage.CDSItem[] cDSItemArr = new CDSMessage.CDSItem[this.items.size()];
            this.items.toArray(cDSItemArr);
            this.lastMessage.showMode = true;
            CDSMessage copy = this.lastMessage.copy();
            copy.items = cDSItemArr;
            ActivityCallback activityCallback2 = this.listener;
            if (activityCallback2 != null) {
                ((DataStreamActivity) activityCallback2).showFragmentSafely(ShowMode.SHOW_LINE, copy, null);
                return;
            }
            return;
        }
        if (view.getId() == R.id.btn_pause_data) {
            // Pause toggles; the button reads replay while paused and stop while live.
            this.paused = !this.paused;
            this.adapter.setChartsLocked(this.paused);
            Button button = (Button) findView(R.id.btn_pause_data);
            button.setText(this.paused ? R.string.btn_replay : R.string.btn_stop);
            return;
        }
        if (view.getId() == R.id.btn_record_data) {
            toggleRecording(view);
            return;
        }
        if (view.getId() == R.id.btn_export_data) {
            // Second press: recording is running, so the path dialog opens, and its onConfirm
            // finishes the export.
            if (this.recording) {
                PathConfirmDialog pathConfirmDialog = this.exportDialog;
                pathConfirmDialog.dialog.show();
                pathConfirmDialog.dialog.getWindow().setContentView(pathConfirmDialog.dialogView);
                return;
            }
            if (this.activity != null) {
                // First press: starts CSV recording with a timer on recordTimeView, marks the
                // export pending on the activity so show-all is refused, and shows the records
                // folder.
                this.recording = true;
                this.recordTimer = new RecordTimer(this.recordTimeView);
                this.recordTimer.timer.start();
                this.activity.hasExportPending = this.recording;
                String csvRecordsPath = RecordPaths.getCsvRecordsPath(getContext());
                this.pathView.setText(csvRecordsPath);
                String string = AppContextHolder.getContext().getResources().getString(R.string.data_stream_Export_title);
                this.activity.app.diagnosticRunner.startCsvRecord(string);
                startBlink(view);
            }
            // The recording layout replaces the other buttons even when no activity is bound.
            setRecordingMode(true);
            return;
        }
        if (view.getId() == R.id.btn_show_all_line) {
            LinearLayoutManager layoutManager;
            // Charts use a two-column grid and the list uses a vertical layout; charts are cleared
            // before the flag flips, and the column header is hidden in chart mode.
            if (!this.adapter.showLineChart) {
                this.showLineButton.setText(R.string.exchange_list);
                layoutManager = new GridLayoutManager(getContext(), 2);
            } else {
                this.showLineButton.setText(R.string.exchange_graph);
                layoutManager = new LinearLayoutManager(getContext(), 1, false);
            }
            this.recyclerView.setLayoutManager(layoutManager);
            this.adapter.clearCharts();
            this.adapter.showLineChart = !this.adapter.showLineChart;
            this.columnLayout.setVisibility(this.adapter.showLineChart ? View.GONE : View.VISIBLE);
            scheduleRefresh();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        DataStreamAdapter dataStreamAdapter = this.adapter;
        // Each chart is stopped on its own, and a failure on one is ignored so the rest still
        // stop; the handler queue is then emptied so no delayed refresh runs after destroy.
        if (dataStreamAdapter != null && dataStreamAdapter.chartViews.size() > 0) {
            for (int i = 0; i < dataStreamAdapter.chartViews.size(); i++) {
                try {
                    ((CombineLineView) dataStreamAdapter.chartViews.get(i)).stop();
                } catch (Exception unused) {
                }
            }
            dataStreamAdapter.chartViews.clear();
        }
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The list is made visible on every hide or show, undoing setRecyclerHidden(true) from
        // show-all.
        setRecyclerHidden(false);
        DataStreamActivity dataStreamActivity = this.activity;
        if (dataStreamActivity == null || !dataStreamActivity.isConnectedRecording) {
            clearBlink(findView(R.id.btn_record_data));
        } else {
            startBlink(findView(R.id.btn_record_data));
        }
        if (!hidden) {
            setButtonsEnabled(true);
            // The expanded row is handed over: saved into position when hidden, restored to the
            // adapter when shown, with position then reset to -1.
            this.adapter.expandedPosition = this.position;
            this.position = -1;
            // While the activity is exporting, curve fusion and export are hidden.
            if (this.activity.isExporting) {
                findView(R.id.btn_curve_fusion).setVisibility(View.GONE);
                findView(R.id.btn_export_data).setVisibility(View.GONE);
            } else {
                findView(R.id.btn_curve_fusion).setVisibility(View.VISIBLE);
                findView(R.id.btn_export_data).setVisibility(View.VISIBLE);
            }
            RecyclerView recyclerView = this.recyclerView;
            // -1 means there is no recycler or no visible row; otherwise the first visible row is
            // scrolled to and a task is posted 150 ms later.
            int iFindFirstVisibleItemPosition = recyclerView == null ? -1 : ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            if (iFindFirstVisibleItemPosition != -1) {
                this.recyclerView.scrollToPosition(iFindFirstVisibleItemPosition);
                this.handler.postDelayed(new PluginDispatchTask(this, 2), 150L);
            }
        } else {
            setButtonsEnabled(false);
            DataStreamAdapter dataStreamAdapter = this.adapter;
            this.position = dataStreamAdapter.expandedPosition;
            dataStreamAdapter.clearCharts();
            this.adapter.clearCharts();
        }
        ((Button) findView(R.id.btn_pause_data)).setText(this.paused ? R.string.btn_replay : R.string.btn_stop);
    }

    @Override
    public final void onResume() {
        super.onResume();
        ((Button) findView(R.id.btn_pause_data)).setText(this.paused ? R.string.btn_replay : R.string.btn_stop);
        // -1 means no row is expanded; otherwise the expanded row is brought into view and a
        // refresh is scheduled.
        int i = this.adapter.expandedPosition;
        if (i != -1) {
            this.recyclerView.scrollToPosition(i);
            scheduleRefresh();
        }
    }

    @Override
    public final void onPostInit() {
        // Dialogs are built first, then the vertical list with change animations off, so
        // notifyItemChanged does not animate each value update.
        this.exportDialog = new PathConfirmDialog(getActivity());
        this.exportDialog.listener = this;
        this.recordingTip = new MessageDialog();
        this.recordingTip.setContent(getString(R.string.toast_ds_recording_start));
        MessageDialog messageDialog = this.recordingTip;
        messageDialog.title = getString(R.string.title);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), 1, false);
        this.recyclerView.setLayoutManager(linearLayoutManager);
        ((SimpleItemAnimator) this.recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        this.recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        // If bindActivity never ran, items and adapter are created here, taking the activity from
        // getActivity or, failing that, the stored context.
        if (this.adapter == null) {
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
            if (this.activity == null) {
                this.activity = (DataStreamActivity) (getActivity() != null ? getActivity() : this.context);
            }
            this.adapter = new DataStreamAdapter(this.activity, this.items);
            this.pgIdIndex.clear();
        }
        this.adapter.clearCharts();
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    public final void onPauseData() {
        DataStreamAdapter dataStreamAdapter = this.adapter;
        if (dataStreamAdapter != null) {
            dataStreamAdapter.clearCharts();
        }
    }

    @Override
    public final void onResumeData() {
        // While recording, resuming only shows the recording tip and changes no state. Otherwise
        // it returns to unpaused list mode with charts unlocked and cleared, and disables the
        // buttons until the fragment is shown again.
        if (this.recording) {
            this.recordingTip.show(getActivity());
            return;
        }
        this.showAllPending = true;
        this.adapter.showLineChart = false;
        this.showLineButton.setText(R.string.exchange_graph);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), 1, false));
        this.paused = false;
        DataStreamAdapter dataStreamAdapter = this.adapter;
        if (dataStreamAdapter != null) {
            dataStreamAdapter.setChartsLocked(false);
            this.adapter.clearCharts();
        }
        setButtonsEnabled(false);
    }

    @Override
    public final void onCdsMessage(CDSMessage cDSMessage) {
        // Messages that arrive before items exists are dropped.
        if (this.items == null) {
            return;
        }
        if (this.recording) {
            // The frame counter counts every message while recording, including messages later
            // dropped because the view is paused.
            this.frameCount++;
            this.frameView.setText("" + this.frameCount);
        }
        // Rebuild path, taken for the first message into an empty list or for any show-mode
        // message.
        if (this.items.size() == 0 || cDSMessage.showMode) {
            this.items.clear();
            this.pgIdIndex.clear();
            this.adapter.notifyDataSetChanged();
            // Show-all reply: the message goes to the default view, which is paused, and nothing
            // is loaded here, so items stays empty and the next message rebuilds again.
            if (cDSMessage.showMode && this.showAllPending) {
                this.showAllPending = false;
                ActivityCallback activityCallback = this.listener;
                if (activityCallback != null) {
                    this.adapter.showLineChart = false;
                    ((DataStreamActivity) activityCallback).showFragmentSafely(ShowMode.SHOW_DEFAULT, cDSMessage, null).onPauseData();
                }
            } else {
                Collections.addAll(this.items, cDSMessage.items);
                scheduleRefresh();
            }
            // lastMessage and the pgId index are set on both branches; in the show-all branch the
            // index is built from the empty list.
            this.lastMessage = cDSMessage;
            buildPgIdIndex(this.items);
            this.adapter.showReference = cDSMessage.hasReference;
            this.adapter.notifyDataSetChanged();
        } else {
            if (this.paused) {
                return;
            }
            // Sized once per data update to the full item count, so every row's view can stay
            // cached.
            if (!this.cacheSizeSet) {
                RecyclerView recyclerView = this.recyclerView;
                if (recyclerView != null) {
                    recyclerView.setItemViewCacheSize(this.adapter.getItemCount());
                    this.cacheSizeSet = true;
                }
            }
            // Each incoming item is matched to its row by pgId, and unknown pgIds are skipped.
            // Example: a one-item message whose pgId maps to row 4 notifies only row 4; a
            // three-item message writes all three rows first.
            int length = cDSMessage.items.length;
            for (int i = 0; i < cDSMessage.items.length; i++) {
                if (this.pgIdIndex.containsKey(cDSMessage.items[i].pgId)) {
                    int iIntValue = this.pgIdIndex.get(cDSMessage.items[i].pgId).intValue();
                    this.items.get(iIntValue).value = cDSMessage.items[i].value;
                    this.items.get(iIntValue).unit = cDSMessage.items[i].unit;
                    if (length == 1) {
                        this.adapter.notifyItemChanged(iIntValue);
                    }
                }
            }
            // The range count is the list size, so every row is refreshed wherever the incoming
            // items map.
            if (length > 1) {
                this.adapter.notifyItemRangeChanged(0, this.items.size());
            }
        }
        // The count widgets are touched only once initViews has found them; the checked count is
        // the adapter's item count, and the total comes from the activity's unusedCounter.
        if (this.checkedCountView != null) {
            this.referenceView.setVisibility(cDSMessage.hasReference ? View.VISIBLE : View.GONE);
            this.referenceLineView.setVisibility(cDSMessage.hasReference ? View.VISIBLE : View.GONE);
            this.checkedCountView.setText("" + this.adapter.getItemCount());
            if (this.activity != null) {
                this.totalCountView.setText(new StringBuilder("/").append(((DataStreamActivity) getActivity()).unusedCounter).toString());
            }
        }
    }

    @Override
    public final void onConfirm() {
        // Only while recording does this stop the timer and the CSV record, reset frameCount,
        // clear the pending flag and the blink, and take the file path from stopCsvRecord. The
        // rename dialog appears only if that file exists; save renames only, and submit also opens
        // the file in the trace viewer.
        String strW = "";
        View viewFindView = findView(R.id.btn_export_data);
        DataStreamActivity dataStreamActivity = this.activity;
        if (dataStreamActivity != null && this.recording) {
            this.recording = false;
            this.recordTimer.stopped = true;
            this.frameCount = 0;
            dataStreamActivity.hasExportPending = false;
            if (viewFindView != null) {
                clearBlink(viewFindView);
            }
            strW = this.activity.app.diagnosticRunner.stopCsvRecord();
        }
        this.exportFile = new File(strW);
        if (this.exportFile.exists()) {
            this.exportDir = this.exportFile.getParent();
            RenameDialog renameDialog = new RenameDialog(this.activity, this.exportFile.getName());
            renameDialog.listener = new RenameDialog.RenameListener() {
                @Override
                public final void onSave(String fileName) {
                    SelectedDataStreamFragment.finishExport(SelectedDataStreamFragment.this, fileName, false);
                }

                @Override
                public final void onSubmit(String fileName) {
                    SelectedDataStreamFragment.finishExport(SelectedDataStreamFragment.this, fileName, true);
                }
            };
            renameDialog.show();
        }
        // The normal button set returns whether or not a file was produced.
        setRecordingMode(false);
    }

    public final void setRecordingMode(boolean recording) {
        // Recording shows the record panel and hides the count row, show all, curve fusion, record
        // and pause, leaving export to end the recording.
        this.recordLayout.setVisibility(recording ? View.VISIBLE : View.GONE);
        this.checkNumberLayout.setVisibility(recording ? View.GONE : View.VISIBLE);
        findView(R.id.btn_show_all).setVisibility(recording ? View.GONE : View.VISIBLE);
        findView(R.id.btn_curve_fusion).setVisibility(recording ? View.GONE : View.VISIBLE);
        findView(R.id.btn_record_data).setVisibility(recording ? View.GONE : View.VISIBLE);
        findView(R.id.btn_pause_data).setVisibility(recording ? View.GONE : View.VISIBLE);
    }

    public final void setButtonsEnabled(boolean enabled) {
        findView(R.id.btn_show_all).setEnabled(enabled);
        findView(R.id.btn_curve_fusion).setEnabled(enabled);
        findView(R.id.btn_export_data).setEnabled(enabled);
        findView(R.id.btn_record_data).setEnabled(enabled);
        findView(R.id.btn_pause_data).setEnabled(enabled);
        findView(R.id.btn_show_all_line).setEnabled(enabled);
    }

    public final void setRecyclerHidden(boolean hidden) {
        this.recyclerView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    public final void scheduleRefresh() {
        // Each call posts its own refresh task, delayed by 100 ms.
        this.handler.postDelayed(new NetworkTaskRunnable(this, 2), 100L);
    }

    @Override
    public final boolean isReadOnly() {
        // Read-only exactly while paused.
        return this.paused;
    }
}
