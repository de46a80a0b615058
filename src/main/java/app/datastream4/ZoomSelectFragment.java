/*
 * Shows one data-stream item in detail: its value, user-set limits, a line chart and a dashboard,
 * the last two driven through a ChartPanelController. A show-mode message picks the first item's
 * hexid as the selection and resets the chart. Each later message finds the item with that hexid,
 * updates the labels, turns them red when the value is outside the stored limits, and feeds the
 * chart. Limits are kept as Reading objects in the activity's itemStatsByHexId map and edited
 * through a min/max dialog whose confirm writes back into that map.
 */
package app.datastream4;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.datastream2.ActivityCallback;
import app.datastream2.BaseDataStreamFragment;
import app.datastream2.ShowMode;
import app.datastream3.MinMaxInputDialog;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.widget.DashboardView;
import com.ralmezo.SMARTBT.R;

import dashboard.ChartPanelController;

import decimal.Reading;

import java.util.HashMap;

public class ZoomSelectFragment extends BaseDataStreamFragment implements View.OnClickListener, MinMaxInputDialog.Listener {
    public TextView labelView;
    public CombineLineView lineChart;
    public ImageView promptIcon;
    public ChartPanelController chartController;
    public ImageView expandButton;
    public TextView valueView;
    public TextView maxView;
    public DashboardView dashboard;
    public TextView unitView;
    public TextView zoomOutLabel;
    public ImageView warningIcon;
    public ImageView zoomIcon;
    public TextView zoomInLabel;
    public TextView minView;
    /**
     * hexid of the item on display; set only by a show-mode message and cleared by the two reset
     * methods.
     */
    public String selectedHexId;
    public int updateCount = 0;
    /**
     * Set after the first display; with zoomMode on, later messages are then ignored.
     */
    public boolean itemShown = false;
    public MinMaxInputDialog zoomDialog;
    public View itemRoot;

    @Override
    public final boolean isReadOnly() {
        return false;
    }

    @Override
    public final void setZoomIndex(int index) {
    }

    @Override
    public final void onCdsMessage(CDSMessage message) {
        HashMap itemStats = this.activity.itemStatsByHexId;
        // A show-mode message restarts the display: both chart views are cleared, auto scale is
        // turned off, and the range bounds are set to zero.
        if (message.showMode) {
            this.selectedHexId = message.items[0].hexid;
            Reading reading = (Reading) itemStats.get(this.selectedHexId);
            this.lineChart.resetData();
            chartController.lineConfig.autoScale = false;
            chartController.lineConfig.maxValue = 0.0f;
            chartController.lineConfig.minValue = 0.0f;
            chartController.lineConfig.points.clear();
            chartController.chartView.resetData();
            chartController.lineConfig.seriesId = chartController.chartView.getId();
            chartController.chartView.setmListXLine(chartController.lineConfig);
            chartController.minValue = 0.0f;
            chartController.maxValue = 0.0f;
        }
        if (this.itemShown && this.zoomMode) {
            return;
        }
        if (this.itemRoot != null) {
            CDSMessage.CDSItem item = null;
            int i = 0;
            while (true) {
                CDSMessage.CDSItem[] items = message.items;
                if (i >= items.length) {
                    break;
                }
                // The first item whose hexid equals the selection is used; a message without it
                // changes nothing.
                if (items[i].hexid.equals(this.selectedHexId)) {
                    item = message.items[i];
                    break;
                }
                i++;
            }
            if (item == null) {
                return;
            }
            Reading reading = (Reading) itemStats.get(this.selectedHexId);
            // Reading.negative marks that limits were set, and the warning icon shows only then (8
            // is GONE, 0 is VISIBLE).
            this.warningIcon.setVisibility((reading == null || !reading.negative) ? 8 : 0);
            this.labelView.setText(item.name);
            this.valueView.setText(item.value);
            this.unitView.setText(item.unit);
            this.itemShown = true;
            String value = item.value;
            // Expand shows as active only for values that match numberPattern.
            this.expandButton.setImageResource((!TextUtils.isEmpty(value) && this.numberPattern.matcher(value).matches()) ? R.mipmap.ic_expand_selected : R.mipmap.ic_expand_disable);
            int labelColor = this.activity.getResources().getColor(R.color.color_white_text_int_black);
            int valueColor = this.activity.getResources().getColor(R.color.common_txt_color);
            // Limits are stored with name as max and unit as min, as onValuesConfirmed writes
            // them. Example: max 90, min 10, value 95 turns the label and value red. If any of the
            // three fails to parse, the colours stay normal and the chart range is not set.
            if (reading != null && reading.negative) {
                try {
                    float current = Float.parseFloat(item.value);
                    float max = Float.parseFloat(reading.name);
                    float min = Float.parseFloat(reading.unit);
                    if (current > max || current < min) {
                        labelColor = this.activity.getResources().getColor(R.color.color_text_red);
                        valueColor = this.activity.getResources().getColor(R.color.color_text_red);
                    }
                    this.chartController.setLineRange(max, min);
                } catch (Exception unused) {
                }
            }
            this.labelView.setTextColor(labelColor);
            this.valueView.setTextColor(valueColor);
            // Any exception here skips the remaining steps; updateCount is incremented before
            // them.
            try {
                this.updateCount++;
                this.maxView.setText(reading.valueText());
                this.minView.setText(reading.altValueText());
                this.chartController.updateDisplay(reading.altValue, reading.value, Float.parseFloat(item.value));
            } catch (Exception unused) {
            }
        }
    }

    @Override
    public final void onValuesConfirmed(String minText, String maxText) {
        // Writes the dialog values into the selected Reading, min into unit and max into name, and
        // sets negative so onCdsMessage applies them.
        HashMap itemStats = this.activity.itemStatsByHexId;
        Reading reading = (Reading) itemStats.get(this.selectedHexId);
        reading.negative = true;
        reading.unit = minText;
        reading.name = maxText;
        itemStats.put(this.selectedHexId, reading);
    }

    @Override
    public final int getFragmentLayoutId() {
        return R.layout.zoom_select_layout;
    }

    @Override
    public final void initViews() {
        findView(R.id.layoutX).setOnClickListener(this);
        findView(R.id.layoutY).setOnClickListener(this);
        findView(R.id.btn_refresh).setOnClickListener(this);
        this.zoomInLabel = (TextView) findView(R.id.lab_ZoomIn);
        this.zoomOutLabel = (TextView) findView(R.id.lab_ZoomOut);
        this.itemRoot = findView(R.id.ll_item_root);
        this.zoomDialog = new MinMaxInputDialog(getContext());
        this.zoomDialog.listener = this;
        this.minView = (TextView) findView(R.id.tv_item_min);
        this.maxView = (TextView) findView(R.id.tv_item_max);
        this.unitView = (TextView) findView(R.id.tv_item_unit);
        this.warningIcon = (ImageView) findView(R.id.iv_item_warning);
        this.warningIcon.setOnClickListener(this);
        this.labelView = (TextView) findView(R.id.tv_item_label);
        this.valueView = (TextView) findView(R.id.tv_item_value);
        this.expandButton = (ImageView) findView(R.id.btn_item_expand);
        this.promptIcon = (ImageView) findView(R.id.iv_show_prompt);
        this.zoomIcon = (ImageView) findView(R.id.iv_show_zoom);
        this.zoomIcon.setImageResource(R.mipmap.img_zoom_out);
        this.zoomIcon.setOnClickListener(this);
        this.promptIcon.setOnClickListener(this);
        this.expandButton.setOnClickListener(this);
        this.dashboard = (DashboardView) findView(R.id.dashboard_view);
        this.lineChart = (CombineLineView) findView(R.id.line_chart);
        findView(R.id.iv_show_dashboard).setVisibility(View.GONE);
        this.chartController = new ChartPanelController(this.lineChart, this.dashboard);
        // With syncLock present, the controller starts in line mode.
        if (this.syncLock != null) {
            this.chartController.switchToLine();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.lineChart != null) {
            try {
                // A failure while stopping the chart is ignored so destroy completes.
                this.lineChart.stop();
            } catch (Exception unused) {
            }
        }
    }

    @Override
    public final void onDataUpdated() {
        // Clearing the selection makes the next show-mode message pick the item again, and
        // resetting itemShown lets updates through after a zoom freeze.
        this.selectedHexId = "";
        this.itemShown = false;
    }

    @Override
    public void onClick(View view) {
        // The zoom icon and expand both return to the previous view, which is then paused.
        if (view.getId() == R.id.iv_show_zoom || view.getId() == R.id.btn_item_expand) {
            ActivityCallback activityCallback = this.listener;
            if (activityCallback != null) {
                ((DataStreamActivity) activityCallback).showFragmentSafely(ShowMode.SHOW_PREV, null, null).onPauseData();
            }
        } else if (view.getId() == R.id.iv_show_prompt || view.getId() == R.id.iv_item_warning) {
            Reading reading = (Reading) this.activity.itemStatsByHexId.get(this.selectedHexId);
            if (reading == null) {
                return;
            }
            // The fields are cleared first, then prefilled only when limits were set.
            MinMaxInputDialog dialog = this.zoomDialog;
            dialog.minValueEdit.setText("");
            dialog.maxValueEdit.setText("");
            if (reading.negative) {
                this.zoomDialog.setValues(reading.unit, reading.name);
            }
            this.zoomDialog.show();
        } else if (view.getId() == R.id.layoutX) {
            this.chartController.zoomOut();
        } else if (view.getId() == R.id.layoutY) {
            this.chartController.cycleZoomY();
        } else if (view.getId() == R.id.btn_refresh) {
            this.chartController.zoomIn();
        }
        // Both labels are rewritten after every click, including clicks that change no zoom:
        // zoomInLabel shows the X zoom count and zoomOutLabel shows the Y zoom.
        this.zoomInLabel.setText("X" + this.chartController.getZoomXCount());
        this.zoomOutLabel.setText("X" + this.chartController.getZoomY());
    }

    @Override
    public final void onResumeData() {
        // Same reset as onDataUpdated.
        this.selectedHexId = "";
        this.itemShown = false;
    }
}
