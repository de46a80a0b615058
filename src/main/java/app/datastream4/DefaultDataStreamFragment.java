/*
 * Shows a live data stream as a checkable ListView backed by DataStreamAdapter, with pause,
 * plot-selected and threshold-lamp controls. Data arrives through onCdsMessage: a message that
 * finds the list empty, or has showMode set, replaces the item set and rebuilds pgIdIndex, and
 * later messages patch values by pgId and refresh rows. initViews must bind the views before
 * onPostInit creates the adapter, and both must run before onViewReady, which dereferences the
 * adapter and listView. paused, savedScrollPosition and ignoreNextScroll are shared between the
 * scroll listener, the click handler, message handling and visibility changes.
 */
package app.datastream4;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draronex.appcore.diagnosis.BaseProcessor;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.ralmezo.SMARTBT.R;

import app.datastream.DataStreamAdapter;
import app.datastream2.BaseDataStreamFragment;
import app.datastream2.ShowMode;
import app.datastream3.ScrollPositionUpdater;
import decimal.Reading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//============ 数据流 ============
public class DefaultDataStreamFragment extends BaseDataStreamFragment implements View.OnClickListener {


    // ============================ 变量定义 ============================


    private static final String TAG = "---->fragment:";

    public View referenceValueView;
    public View referenceValueLineView;
    public TextView checkedCountView;
    public TextView totalCountView;
    public ListView listView;

    public DataStreamAdapter adapter;
    public ArrayList items;                                                             // 列表数据集

    public DataStreamActivity activity2;                                                // 数据流主界面
    /**
     * When true, onCdsMessage drops value updates, an idle scroll reports nothing, and isReadOnly
     * returns true.
     */
    public boolean paused = false;
    /**
     * A value of -1 means no saved position; any other value is applied once, the next time the
     * fragment becomes visible, and then reset to -1.
     */
    public int savedScrollPosition = -1;
    /**
     * Set just before user input is sent, so that the next idle scroll event, caused by the view
     * switch, is consumed once and ignored.
     */
    public boolean ignoreNextScroll = false;                                            // 状态滑动标志



    // ============================ 对外方法 ============================


    @Override
    public final int getFragmentLayoutId() {
        return R.layout.fragment_default;
    }


    /**
     * Stores the activity both in the base field and in the typed field used throughout this
     * class. pgIdIndex is cleared so that an index built for an earlier item set cannot point into
     * a new one.
     */
    public final void attach(DataStreamActivity activity) {
        this.activity = activity;
        activity2 = activity;
        pgIdIndex.clear();
    }


    @Override
    public final void onViewReady() {

        // 初始化提示灯
        onOutOfRange();

        findView(R.id.btn_cancel_selected).setOnClickListener(this);
        findView(R.id.btn_show_selected).setOnClickListener(this);
        findView(R.id.btn_pause_data).setOnClickListener(this);

        // The warning lamp routes to the onClick branch that plots the readings flagged as
        // selected in the activity's itemStatsByHexId.
        indicatorView.setOnClickListener(this);

        // 设置数据变化监听
        adapter.listener = this;

        // 设置列表滚动监听
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Only the idle state matters. The ignore flag is consumed first, so one pending skip
            // is used up even while paused.
            @Override
            public final void onScrollStateChanged(AbsListView view, int scrollState) {
                // 处理状态滑动结束回调问题
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (ignoreNextScroll) {
                        ignoreNextScroll = false;
                        Log.e(TAG, ">>>>>>>>>>>>>>>>>>>>滑动结束,忽略该结果");
                        return;
                    }
                    if (paused) {
                        return;
                    }
                    logVisiblePositions(listView);
                }
            }

            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }


    @Override
    public final boolean isReadOnly() {
        return paused;
    }


    /**
     * Leaves the adapter's editing mode once data has been updated.
     */
    @Override
    public final void onDataUpdated() {
        adapter.setEditing(false);
    }


    @Override
    public final void onPostInit() {

        // The list starts empty, so the first CDS message takes the full-reload path in
        // onCdsMessage.
        items = new ArrayList();
        adapter = new DataStreamAdapter(
                activity2,
                listView,
                items
        );
        listView.setAdapter(adapter);
    }


    /**
     * Checks an item and scrolls to it, refusing once 8 items are already checked.
     */
    @Override
    public final void setZoomIndex(int index) {
        // The cast assumes getCheckedPositions returns an ArrayList.
        int checkedCount = ((ArrayList) adapter.getCheckedPositions()).size();
        if (checkedCount == 8) {
            Toast.makeText(getContext(), R.string.toast_ds_check_enough, Toast.LENGTH_SHORT).show();
            return;
        }
        adapter.checkedItems.put(index, Boolean.TRUE);
        adapter.selectItem(index);

        listView.setSelection(index);
        checkedCount = ((ArrayList) adapter.getCheckedPositions()).size();

        int totalCount = adapter.getCount();

        checkedCountView.setText(String.valueOf(checkedCount));
        totalCountView.setText("/" + totalCount);
        setButtonsEnabled(true);

        // 计算可见区间
        int start = index;
        int end = start + 8;
        // The range normally runs from index to index + 8. When 8 or fewer items remain from
        // index, it is pulled back to end at the last item. With 20 items and index 15, 20 - 15 =
        // 5, which is at most 8, so the range becomes 12..19. With index 3, the range is 3..11.
        if (totalCount - start <= 8) {
            start = totalCount - 8;
            end = totalCount - 1;
        }
        notifyVisibleRange(start, end);
    }


    /**
     * The lamp is visible and blinking only while the activity is recording, and hidden otherwise,
     * including when no activity is attached. The visibility checks stop repeated calls from
     * restarting the blink.
     */
    @Override
    public final void onOutOfRange() {
        if (activity2 != null && activity2.isRecording) {
            if (indicatorView != null && indicatorView.getVisibility() != View.VISIBLE) {
                indicatorView.setVisibility(View.VISIBLE);
                startBlink(indicatorView);
            }
        } else {
            if (indicatorView != null && indicatorView.getVisibility() != View.INVISIBLE) {
                indicatorView.setVisibility(View.INVISIBLE);
                clearBlink(indicatorView);
            }
        }
    }


    // 设置按钮状态
    public final void setButtonsEnabled(boolean enabled) {
        findView(R.id.btn_cancel_selected).setEnabled(enabled);
        findView(R.id.btn_show_selected).setEnabled(enabled);
    }


    /**
     * Does nothing before onPostInit has created the adapter. Otherwise it resets the charts and
     * enables the selection buttons only while at least one item stays checked.
     */
    @Override
    public final void onPauseData() {
        if (adapter != null) {
            adapter.resetCharts();
            setButtonsEnabled(adapter.countChecked() > 0);
        }
    }


    @Override
    public final void initViews() {
        // Both flags are reset so that a rebuilt view does not inherit a paused state or a pending
        // scroll skip.
        paused = false;
        ignoreNextScroll = false;

        referenceValueView = findView(R.id.tv_item_reference_value);
        referenceValueLineView = findView(R.id.tv_item_reference_value_line);
        checkedCountView = (TextView) findView(R.id.tv_checked_count);
        totalCountView = (TextView) findView(R.id.tv_total_count);
        listView = (ListView) findView(R.id.lv);
        ProgressBar progBar = (ProgressBar) findView(R.id.logo_default);
        // The progress bar serves as the list's empty view, so it shows until the first items are
        // loaded.
        listView.setEmptyView(progBar);

        indicatorView = findView(R.id.iv_threshold_warning_lamp);
    }


    @Override
    public final void onExpandToggled() {
        // The visible range is recomputed 150 ms after the toggle. onDestroy removes any post
        // still pending.
        handler.postDelayed(new ScrollPositionUpdater(this), 150);
    }


    @Override
    public final void onExpandedIndexChanged(int index) {
        // The index is kept in the base field position, and onHiddenChanged hands it back to the
        // adapter when the fragment is shown again.
        this.position = index;
    }


    @Override
    public final void onValueEdited() {

    }


    @Override
    public final void onCheckedCountChanged(int checkedCount, int totalCount) {
        // The guard covers calls made before initViews has bound the count views.
        if (checkedCountView != null && totalCountView != null) {
            checkedCountView.setText(String.valueOf(checkedCount));
            totalCountView.setText("/" + totalCount);
            setButtonsEnabled(checkedCount > 0);
        }
    }


    @Override
    public final void onCdsMessage(CDSMessage message) {
        try {
            // Messages that arrive before onPostInit are ignored.
            if (items == null) {
                return;
            }
            // A full reload happens when nothing is loaded yet or the message asks for a mode
            // switch. Any other message is treated as a value update.
            if (items.size() == 0 || message.showMode) {
                // When items already exist and showMode is set, the fragment saves its first
                // visible row, empties its data, and asks the activity to show the SHOW_SELECT
                // fragment with this message. It returns without loading the message items.
                if (items.size() != 0 && message.showMode) {
                    // 即将切换页面，记录滚动位置
                    int currentPosition;
                    if (listView == null) {
                        currentPosition = -1;
                    } else {
                        currentPosition = listView.getFirstVisiblePosition();
                        listView.getLastVisiblePosition();
                    }
                    savedScrollPosition = currentPosition;

                    if (listView != null) {
                        listView.getFirstVisiblePosition();
                        listView.getLastVisiblePosition();
                    }
                    items.clear();
                    pgIdIndex.clear();
                    adapter.notifyDataSetChanged();
                    if (listener != null) {
                        ((DataStreamActivity) listener).showFragmentSafely(
                                ShowMode.SHOW_SELECT,
                                message,
                                null
                        );
                    }
                    return;
                }
                // 清理集合,拷贝数据
                items.clear();
                pgIdIndex.clear();
                adapter.notifyDataSetChanged();

                // Each item is stored as its copy() result. Later updates then write into these
                // stored items, not into message.items.
                for (int i = 0; i < message.items.length; i++) {
                    items.add(message.items[i].copy());
                }
                // The initial visible range is 0..size-1 when there are fewer than 8 items, and
                // 0..8 otherwise. For example, 5 items give 0..4 and 12 items give 0..8.
                notifyVisibleRange(0,
                        items.size() < 8 ? items.size() - 1 : 8);

                // 清掉选中的曲线显示
                onCheckedCountChanged(0, adapter.getCount());


                // pgIdIndex maps each pgId to its index in items. The update branch below depends
                // on it, so it has to be rebuilt after every reload.
                buildPgIdIndex(items);
                adapter.showReference = message.hasReference;
                ignoreNextScroll = false;
                adapter.notifyDataSetChanged();
            } else {
                // While paused, updates are dropped rather than queued, so values jump straight to
                // the latest message on resume.
                if (paused) {
                    return;
                }

                // 循环遍历更新数据
                if (message.items != null) {
                    // Items whose pgId is not in the index are skipped. A single-item message
                    // refreshes only that row. A larger message refreshes rows winLeftIndex
                    // through winRightIndex inclusive: for example, 4 and 11 give count 8, which
                    // covers rows 4..11.
                    int itemSize = message.items.length;
                    for (int i = 0; i < message.items.length; i++) {
                        if (pgIdIndex.containsKey(message.items[i].pgId)) {
                            int index = pgIdIndex.get(message.items[i].pgId);
                            ((CDSMessage.CDSItem) items.get(index)).value = message.items[i].value;
                            ((CDSMessage.CDSItem) items.get(index)).unit = message.items[i].unit;
                            // 更新列表中的值
                            if (itemSize == 1) {
                                adapter.refreshItem(adapter.listView, index);
                            }
                        }
                    }
                    // 更新图形
                    if (itemSize > 1) {
                        int winLeftIndex = message.winLeftIndex;
                        int count = message.winRightIndex - winLeftIndex + 1;
                        ListView adapterListView = adapter.listView;
                        for (int i = winLeftIndex; i < winLeftIndex + count; i++) {
                            adapter.refreshItem(adapterListView, i);
                        }
                    }
                }
            }
            // 更新参考值
            if (totalCountView != null) {
                // The reference views are only touched when totalCountView is bound, which
                // initViews does at the same time as the reference views.
                referenceValueView.setVisibility(message.hasReference ? View.VISIBLE : View.GONE);
                referenceValueLineView.setVisibility(message.hasReference ? View.VISIBLE : View.GONE);
                if (getActivity() != null) {
                    List<String> positions = adapter.getCheckedPositions();
                    checkedCountView.setText(positions != null ? "" + ((ArrayList) adapter.getCheckedPositions()).size() : "");
                    totalCountView.setText("/" + adapter.getCount());
                }
            }
            // The message's item array is dropped after processing, so a message cannot be applied
            // twice.
            message.items = null;
        } catch (Exception e) {
            // Any failure while handling a message is printed and swallowed, so one bad message
            // does not stop the stream.
            e.printStackTrace();
        }
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (items != null) {
            items.clear();
        }
        if (adapter != null && adapter.chartViews.size() > 0) {
            // Each chart is stopped inside its own try, so one chart that fails does not keep the
            // others running.
            for (int i = 0; i < adapter.chartViews.size(); i++) {
                try {
                    ((CombineLineView) adapter.chartViews.get(i)).stop();
                } catch (Exception ignored) {}
            }
            adapter.chartViews.clear();
        }
        if (handler != null) {
            // This also cancels pending ScrollPositionUpdater posts so they never run after
            // destroy.
            handler.removeCallbacksAndMessages(null);
        }
    }


    @Override
    public final void onResume() {
        super.onResume();
    }


    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 设置提示灯状态
        onOutOfRange();
        // The record button blinks while the activity has a connected recording.
        if(activity2 != null && activity2.isConnectedRecording){
            startBlink(findView(R.id.btn_record_data));
        }else{
            clearBlink(findView(R.id.btn_record_data));
        }

        // Coming back into view restores the selection buttons, the saved scroll position and the
        // adapter's expanded row. Going hidden saves the expanded row instead.
        if (!hidden) {
            // 重置标记
            ignoreNextScroll = false;
            // 可见后设置按钮状态
            setButtonsEnabled(adapter.countChecked() > 0);
            // 恢复滚动位置
            if (savedScrollPosition != -1) {
                // The saved position is applied once and reset to -1. The visible range is sent
                // 150 ms later.
                listView.setSelection(savedScrollPosition);
                savedScrollPosition = -1;
                handler.postDelayed(new ScrollPositionUpdater(this), 150);
            }
            // 恢复adapter的展开状态
            adapter.expandedPosition = position;
            // 将展开位置置为无
            position = -1;
        } else {
            // 保存adapter的展开状态
            position = adapter.expandedPosition;
            adapter.resetCharts();
            adapter.resetCharts();
        }
        // 更新暂停按钮状态
        ((Button) findView(R.id.btn_pause_data)).setText(paused ? R.string.btn_replay : R.string.btn_stop);
    }



    @Override
    public void onClick(View v) {

        // Cancel clears every checked item and resets the count to 0 of the total.
        if (v.getId() == R.id.btn_cancel_selected) {
            // 撤销
            HashMap checkedMap = adapter.checkedItems;
            if (checkedMap != null && checkedMap.size() != 0) {
                adapter.checkedItems.clear();
                adapter.notifyDataSetChanged();
            }
            onCheckedCountChanged(0, adapter.getCount());
        } else if (v.getId() == R.id.btn_show_selected) {
            // 显示
            List<String> list = adapter.getCheckedPositions();
            // Only 1 to 8 checked positions are sent. If any position is empty, the click is
            // abandoned without a message.
            if (list != null && list.size() != 0 && (list.size() <= 8)) {
                // generate the user input object
                String[] positionToPlot = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    if (TextUtils.isEmpty(list.get(i))) {
                        return;
                    }
                    positionToPlot[i] = list.get(i);
                }

                // 记录滚动位置
                savedScrollPosition = listView.getFirstVisiblePosition();
                // The scroll position is saved and the next idle scroll is skipped, because
                // sending the input switches the view.
                ignoreNextScroll = true;

                activity2.isExporting = false;
                // isExporting is cleared before the input is sent, which tells this path apart
                // from the lamp path that sets it.
                BaseProcessor.UserInput input = new BaseProcessor.UserInput(128, positionToPlot);
                if (listener != null) {
                    ((DataStreamActivity) listener).sendUserInput(input);
                }
            } else if (list != null && list.size() > 8) {
                // More than 8 checked items only produces the toast and sends nothing.
                Toast.makeText(v.getContext(), R.string.toast_ds_check_enough, Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.btn_pause_data) {
            // 暂停
            paused = !paused;
            ((Button) findView(R.id.btn_pause_data)).setText(paused ? R.string.btn_replay : R.string.btn_stop);
            // Editing mode follows the paused state. Resuming reports the visible rows at once
            // rather than waiting for a scroll.
            adapter.setEditing(paused);
            // 重新开启数据刷新
            if (!paused) {
                logVisiblePositions(listView);
            }
        } else if (v.getId() == R.id.iv_threshold_warning_lamp) {

            HashMap<String, Reading> itemStatMap = activity2.itemStatsByHexId;

            ArrayList<String> checkedIds = new ArrayList<>();
            try {
                // Each Reading flagged as selected is looked up in pgIdIndex by its timestamp. An
                // exception stops the loop but keeps the entries already collected.
                for (Map.Entry entry : itemStatMap.entrySet()) {
                    if (((Reading) entry.getValue()).selected) {
                        checkedIds.add("" + pgIdIndex.get(((Reading) entry.getValue()).timestamp));
                    }
                }
            } catch (Exception e) {
            }
            // Nothing is sent when no reading is flagged.
            if (checkedIds.size() == 0) {
                return;
            }

            // generate the user input object
            String[] positionToPlot = new String[checkedIds.size()];
            for (int i = 0; i < checkedIds.size(); i++) {
                if (TextUtils.isEmpty(checkedIds.get(i))) {
                    return;
                }
                positionToPlot[i] = checkedIds.get(i);
            }


            // 记录滚动位置
            savedScrollPosition = listView.getFirstVisiblePosition();
            ignoreNextScroll = true;

            // Unlike the show-selected button, this path sets isExporting before sending the same
            // kind of input.
            activity2.isExporting = true;
            Log.d(TAG, "" + positionToPlot.length);
            BaseProcessor.UserInput input = new BaseProcessor.UserInput(128, positionToPlot);
            if (listener != null) {
                ((DataStreamActivity) listener).sendUserInput(input);
            }
        }
    }
}
