/*
 * Drives one channel display, shown either as a scrolling line chart or as a dashboard gauge with
 * five scale labels. The mode field selects the display: 1 is the line chart and 2 is the
 * dashboard. A caller builds the controller around a chart, optionally with a root view that holds
 * the gauge widgets, and then feeds readings through updateDisplay. In line mode that call appends
 * to the series and widens a running range; in dashboard mode it rescales the gauge and rewrites
 * the labels. switchToLine and switchToDashboard swap which view is visible, and the zoom methods
 * forward to the chart.
 */
package dashboard;

import android.view.View;
import android.widget.TextView;

import app.datastream2.DataSeries;

import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.widget.DashboardView;
import com.ralmezo.SMARTBT.R;

public final class ChartPanelController {

    public CombineLineView chartView;
    public View rootView;
    public DashboardView dashboardView;
    /**
     * Series object registered with the chart; the chart keeps it in lineList, and updateDisplay
     * appends each reading to it.
     */
    public DataSeries lineConfig = new DataSeries();
    /**
     * 1 selects the line chart and 2 the dashboard; any other value makes updateDisplay do
     * nothing.
     */
    public int mode = 1;
    public TextView scaleLabel1;
    public TextView scaleLabel2;
    public TextView scaleLabel3;
    public TextView scaleLabel4;
    public TextView scaleLabel5;
    /**
     * Running extremes of the readings seen so far. Both start at 0 and only move outward, so
     * maxValue never drops below 0 and minValue never rises above 0.
     */
    public float maxValue;
    public float minValue;
    /**
     * Set whenever the range grows; in line mode it is cleared once the chart has been
     * invalidated.
     */
    public boolean dirty = false;
    public TextView valueText;

    /**
     * Line-only constructor. rootView stays null, so bindViews finds nothing, and
     * switchToDashboard, which needs a root view, cannot be used. The series gets id 0 and the
     * chart is made visible.
     */
    public ChartPanelController(CombineLineView chartView) {

        super();
        this.chartView = chartView;
        this.lineConfig.seriesId = 0;
        this.chartView.setmListXLine(this.lineConfig);
        this.bindViews();
        this.switchToLine();
    }

    /**
     * Reuses the series the chart already holds under the chart's view id, or registers a new
     * series with that id. The mode stays at its default, line mode.
     */
    public ChartPanelController(CombineLineView chart, View rootView) {

        super();
        this.chartView = chart;
        this.rootView = rootView;
        if (chart.findLineById(chart.getId()) != null) lineConfig = chart.findLineById(chart.getId());
        else {

            this.lineConfig.seriesId = chart.getId();
            chart.setmListXLine(this.lineConfig);
        }
        this.bindViews();
    }

    /**
     * Returns the chart's hashCode, which is not the view id used for the series, or -1 when there
     * is no chart.
     */
    public final int getChartId() {

        return chartView == null ? -1 : chartView.hashCode();
    }

    /**
     * Looks up the gauge, the five scale labels and the value text in the root view. Without a
     * root view it returns at once and all of them stay null.
     */
    public final void bindViews() {

        if (this.rootView == null) return;
        this.dashboardView = this.rootView.findViewById(R.id.dashboard_view);
        this.scaleLabel1 = this.rootView.findViewById(R.id.tv_scale_1);
        this.scaleLabel2 = this.rootView.findViewById(R.id.tv_scale_2);
        this.scaleLabel3 = this.rootView.findViewById(R.id.tv_scale_3);
        this.scaleLabel4 = this.rootView.findViewById(R.id.tv_scale_4);
        this.scaleLabel5 = this.rootView.findViewById(R.id.tv_scale_5);
        this.valueText = this.rootView.findViewById(R.id.tv_value);

    }

    public final boolean isDashboardMode() {

        return this.mode == 2;
    }

    public final boolean isLineMode() {

        return mode == 1;
    }

    /**
     * In line mode, min_value and max_value widen the tracked range and current_value is appended
     * as a point. In dashboard mode only current_value widens the range.
     */
    public final void updateDisplay(float min_value, float max_value, float current_value) {

        if (isLineMode()) {

            this.chartView.start();
            if (this.maxValue < max_value) {

                this.dirty = true;
                this.maxValue = max_value;
            }
            if (this.minValue > min_value) {

                this.dirty = true;
                this.minValue = min_value;
            }
            if (this.chartView != null) {

                int width = this.chartView.getZoomX();
                int xCount = this.chartView.getXcount();
                this.lineConfig.addPoint(current_value);
                /**
                 * re-attach the series if the chart no longer holds it.
                 * */
                if (!this.chartView.lineList.contains(this.lineConfig)) {

                    // Stops the chart and drops every other series before re-adding this one, so
                    // afterwards the chart holds this series alone.
                    this.chartView.running = false;
                    chartView.lineList.clear();
                    this.chartView.setmListXLine(lineConfig);
                }
                if (lineConfig.points.size() > 1) {

                }
            }
            // The chart redraws only when the range has grown since the last redraw; a plain new
            // point does not trigger one.
            if (this.dirty && this.chartView != null) {

                this.chartView.invalidate();
                dirty = false;
            }
        } else if (this.isDashboardMode()) {

            if (current_value > this.maxValue) {

                this.dirty = true;
                this.maxValue = current_value;
            }
            if (this.minValue > current_value) {

                this.dirty = true;
                this.minValue = current_value;
            }
            // A zero span would put both gauge ends at the same value. Raising max by 1 keeps them
            // apart, so a first reading of 0 gives a max of 1.
            if (this.minValue == this.maxValue) {

                this.maxValue += 1;
                this.dirty = true;
            }
            // Each end rounds outward to a multiple of powerOfTen of its digit count. Max 347 has
            // 3 digits, so the step is 100; 347/100 truncates to 3, and adding 1 gives 400. An
            // exact 400 also becomes 500. Max 0.5 counts as 1 digit with step 1, giving 1.
            float max = this.maxValue;
            final int length_of_max = String.valueOf(Math.abs((int) max)).length();
            int int_max = (int) (max / powerOfTen(length_of_max)) + 1;

            this.dashboardView.setMax(int_max * powerOfTen(length_of_max));
            // Min 23 uses step 10 and gives 20. Min -23 truncates to -2, then subtracting 1 gives
            // -3, so the gauge starts at -30.
            float min = this.minValue;
            final int length_of_min = String.valueOf(Math.abs((int) min)).length();
            int int_min = min >= 0 ? (int) (min / powerOfTen(length_of_min)) : (int) (min / powerOfTen(length_of_min)) - 1;
            this.dashboardView.setMin(int_min * powerOfTen(length_of_min));
            if (this.dashboardView != null) {

                this.dashboardView.invalidate();
                // Because max is at least 0 and min at most 0, item is a quarter of the span. With
                // gauge ends 400 and -30, item is 107.5, and labels 1 to 5 read -30.0, 77.5,
                // 185.0, 292.5 and 400.0.
                final float item = (((Math.abs(this.dashboardView.getMax())) + Math.abs(this.dashboardView.getMin())) * 1.0f / 4);
                this.scaleLabel5.setText(String.valueOf(this.dashboardView.getMax() * 1.0f));
                this.scaleLabel1.setText(String.valueOf(this.dashboardView.getMin() * 1.0f));
                this.scaleLabel4.setText(String.valueOf(this.dashboardView.getMax() - (item)));
                this.scaleLabel3.setText(String.valueOf(this.dashboardView.getMax() - (item * 2)));
                this.scaleLabel2.setText(String.valueOf(this.dashboardView.getMin() + item));
            }
            this.valueText.setText(String.valueOf(current_value));
            this.dashboardView.setVelocity(current_value);
        }
    }

    /**
     * Returns early only when already in line mode with the chart visible. Otherwise it shows the
     * chart and, if a root view exists, hides the gauge.
     */
    public final void switchToLine() {

        if (this.isLineMode() && this.chartView.getVisibility() == View.VISIBLE) return;
        this.mode = 1;
        this.chartView.setVisibility(View.VISIBLE);
        if (this.rootView != null) {

            this.rootView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the root view supplied by the two-argument constructor.
     */
    public final void switchToDashboard() {

        if (this.isDashboardMode()) return;
        this.mode = 2;
        this.chartView.setVisibility(View.GONE);
        this.rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Turns on the series' autoScale flag, storing top in offsetY and bottom in scale.
     */
    public final void setLineRange(float top, float bottom) {

        this.lineConfig.autoScale = true;
        this.lineConfig.offsetY = top;
        this.lineConfig.scale = bottom;
    }

    /**
     * The flag goes straight to the chart's setPaused.
     */
    public final void setFrameVisible(boolean show_frame) {

        this.chartView.setPaused(show_frame);
    }

    /**
     * Both zoom methods skip a missing chart and redraw after the change. zoomIn resets the zoom,
     * while zoomOut steps it with cycleZoom.
     */
    public final void zoomIn() {

        if (this.chartView == null) return;
        this.chartView.resetZoom();
        this.chartView.invalidate();
    }

    public final void zoomOut() {

        if (this.chartView == null) return;
        this.chartView.cycleZoom();
        this.chartView.invalidate();
    }

    /**
     * Builds 10 to the power counts - 1 as text and parses it: 3 gives "100", so 100, and counts
     * of 0 or less give 1. Only counts up to 10 fit in an int.
     */
    public final int powerOfTen(int counts) {

        StringBuilder ret_buffer = new StringBuilder();
        ret_buffer.append("1");
        for (int i = 0; i < counts - 1; i++) {

            ret_buffer.append("0");
        }
        return Integer.parseInt(ret_buffer.toString());
    }

    public final void cycleZoomY() {

        // Skips a missing chart; once the new level is applied, the chart redraws.
        if (this.chartView == null) return;
        // vertical zoom cycles through levels 1..3
        if (++this.chartView.zoomY > 3) {

            this.chartView.zoomY = 1;
        }
        this.chartView.setZoomY(this.chartView.zoomY);
        this.chartView.invalidate();
    }

    /**
     * Unlike the zoom methods, this getter and the next have no null check and need a chart.
     */
    public final int getZoomY() {

        return this.chartView.getZoomY();
    }

    public final int getZoomXCount() {

        return this.chartView.getZoomXNumber();
    }
}
