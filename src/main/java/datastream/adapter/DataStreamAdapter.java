/*
 * RecyclerView adapter that shows one diagnostic data-stream item per row, either as a plain list
 * row or, with showLineChart set, as a row with a line chart. bind fills each row from the item
 * and from statistics looked up by hex id in valueMap, which is taken from the activity whenever a
 * holder is created. It marks values outside a stored range in red and keeps one chart controller
 * per position in chartMap. Clicks on row controls reach onClick through the position stored in
 * each view's tag. Expand and zoom clicks go to ExpandClickListener and CheckToggleListener, and
 * check state per position lives in checkedMap.
 */
package datastream.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.datastream3.MinMaxInputDialog;
import com.draronex.appcore.diagnosis.message.CDSMessage.CDSItem;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.diagnostic.common.DisplayUtils;
import com.ralmezo.SMARTBT.R;
import dashboard.ChartPanelController;
import decimal.Reading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class DataStreamAdapter extends GenericAdapter<CDSItem>
    implements GenericAdapter.ItemBinder<CDSItem>, View.OnClickListener {

  public DataStreamActivity activity;
  public List<CDSItem> streamItems;
  public boolean useStreamLayout;
  /**
   * Chart controller per row position. An entry is replaced when the row's chart view differs from
   * the one its controller was built on, and clearCharts empties the whole map.
   */
  public HashMap chartMap;
  /**
   * Position to Boolean check state; isChecked fills in missing positions as unchecked on first
   * access.
   */
  public HashMap checkedMap;
  /**
   * Statistics per item keyed by hex id. bind reads it, so a holder must have been created, which
   * loads this map, before any bind.
   */
  public HashMap valueMap;
  /**
   * While true, the expanded row gets no chart data and zoom-icon clicks are ignored. In list mode
   * bind overwrites it from the callback's read-only flag.
   */
  public boolean locked;
  public boolean showLineChart;
  /**
   * Position of the single expanded row, or -1 when no row is expanded.
   */
  public int expandedPosition = -1;
  public boolean showReference = false;
  /**
   * Row carrying the clicked marker; it starts at 0, so the first row is marked before any click.
   */
  public int clickedPosition = 0;
  public DataStreamCallback callback;
  /**
   * Each chart view a controller was built on, appended whenever a new controller is created.
   */
  public ArrayList chartViews = new ArrayList();
  public MinMaxInputDialog dialog;

  public DataStreamAdapter(DataStreamActivity activity, List<CDSItem> items) {
    super(items);
    this.activity = activity;
    this.viewBinder = this;
    this.itemBinder = this;
    this.streamItems = items;
    this.checkedMap = new HashMap();
    this.chartMap = new HashMap();
    this.useStreamLayout = true;
  }

  @Override
  public final ItemViewHolder inflateHolder(ViewGroup parent, int viewType) {
    // Loading the map here means every bind after holder creation sees the activity's current
    // statistics map.
    this.valueMap = this.activity.itemStatsByHexId;
    return super.inflateHolder(parent, viewType);
  }

  /**
   * 设置图表锁定
   */
  public final void setChartsLocked(boolean locked) {
    // In line-chart mode every chart frame follows the flag. Otherwise only the expanded row's
    // chart changes, and a registered callback's read-only flag wins over the argument.
    this.locked = locked;
    if (this.showLineChart) {
      for (Map.Entry entry : (Set<Map.Entry>) this.chartMap.entrySet()) {
        ((ChartPanelController) entry.getValue()).setFrameVisible(locked);
      }
      return;
    }
    int i = this.expandedPosition;
    if (i != -1) {
      ChartPanelController chartPanel = (ChartPanelController) this.chartMap.get(i);
      if (chartPanel != null) {
        DataStreamCallback callback = this.callback;
        chartPanel.setFrameVisible(callback != null ? callback.isReadOnly() : locked);
      }
    }
  }

  @Override
  public final void bind(Object data, ItemViewHolder holder, int position) {
    CDSItem item = (CDSItem) data;
    Reading reading;
    ChartPanelController chartPanel;
    // Only some layouts contain the clicked marker, so a missing view is skipped.
    View clickedFlag = holder.findView(R.id.item_clicked_flag);
    if (clickedFlag != null) {
      clickedFlag.setVisibility(position == clickedPosition ? View.VISIBLE : View.GONE);
    }
    holder.setText(R.id.tv_item_unit, item.unit);
    holder.setText(R.id.tv_item_value, item.value);
    // Labels count from 1, e.g. position 0 with name Speed shows as 1:Speed.
    holder.setText(R.id.tv_item_label, String.valueOf(position + 1) + ":" + item.name);

    if (showLineChart) {
      reading = (Reading) valueMap.get(item.hexid);
      chartPanel = (ChartPanelController) chartMap.get(position);
      CombineLineView chartView = holder.findView(R.id.line_chart);
      // A controller is rebuilt when none exists or when its stored chart id does not match this
      // holder's chart view, as happens when a recycled holder brings a different view.
      if (chartPanel == null || chartView.hashCode() != chartPanel.getChartId()) {
        chartView.resetData();
        chartPanel = new ChartPanelController(chartView);
        chartMap.put(position, chartPanel);
        chartViews.add(chartView);
      }
      chartPanel.setFrameVisible(locked);
      chartPanel.switchToLine();
      float value;
      try {
        // A value that does not parse as a float is plotted as 0.
        value = Float.parseFloat(item.value);
      } catch (Exception e) {
        value = 0;
      }
      chartPanel.updateDisplay(reading.value, reading.altValue, value);
      // The negative flag marks a user-set range: name is the upper bound and unit the lower, as
      // stored by ValueEditListener.
      if (reading.negative) {
        chartPanel.setLineRange(Float.parseFloat(reading.name), Float.parseFloat(reading.unit));
      }
      // The line-chart layout gets no reference, check, expand or tag wiring, so binding ends
      // here.
      return;
    }

    holder.setText(R.id.tv_item_value, item.value);
    holder.setText(R.id.tv_item_unit, item.unit);
    if (callback != null) {
      // Because the lock flag is reloaded from the callback on each list-mode bind, a value from
      // setChartsLocked lasts only until the next bind.
      locked = callback.isReadOnly();
    }
    if (showReference) {
      holder.setText(R.id.tv_item_reference_value, item.ref);
      holder.findView(R.id.tv_item_reference_value).setVisibility(View.VISIBLE);
      holder.findView(R.id.tv_item_reference_value_line).setVisibility(View.VISIBLE);
    } else {
      holder.findView(R.id.tv_item_reference_value).setVisibility(View.GONE);
      holder.findView(R.id.tv_item_reference_value_line).setVisibility(View.GONE);
    }
    reading = (Reading) valueMap.get(item.hexid);
    int labelColor = activity.getResources().getColor(R.color.color_white_text_int_black);
    int valueColor = activity.getResources().getColor(R.color.common_txt_color);
    if (reading != null && reading.negative) {
      try {
        float value = Float.parseFloat(item.value);
        boolean outOfRange;
        // The range test is inclusive. With unit 10 and name 50, a value of 50 is in range and
        // 50.5 is out. A parse failure in the value or either bound leaves the default colors.
        if (Float.compare(value, Float.parseFloat(reading.unit)) >= 0 &&
            Float.compare(value, Float.parseFloat(reading.name)) <= 0) {
          outOfRange = false;
        } else {
          outOfRange = true;
        }
        // The selected flag makes the alert fire once per reading. The first out-of-range bind
        // sets the activity's recording flag and calls onOutOfRange; later binds only recolor.
        if (!reading.selected && outOfRange) {
          reading.selected = true;
          activity.isRecording = true;
          if (callback != null) {
            callback.onOutOfRange();
          }
        }
        if (outOfRange) {
          labelColor = activity.getResources().getColor(R.color.color_text_red);
          valueColor = activity.getResources().getColor(R.color.color_text_red);
        }
      } catch (Exception e) {
      }
    }
    // The warning icon shows whenever a range is set, whether or not the current value breaks it.
    holder.findView(R.id.iv_item_warning).setVisibility(
        reading != null && reading.negative ? View.VISIBLE : View.GONE);
    ((TextView) holder.findView(R.id.tv_item_label)).setTextColor(labelColor);
    ((TextView) holder.findView(R.id.tv_item_value)).setTextColor(valueColor);
    // isChecked may record a new false entry for this position as a side effect.
    holder.setImageRes(R.id.iv_item_check,
        isChecked(position) ? R.mipmap.ic_checkbox_checked : R.mipmap.ic_checkbox_unchecked);
    // Even positions get the dark background and odd positions the light one.
    holder.findView(R.id.ll_item_root).setBackgroundResource(
        position % 2 == 0 ? R.color.item_bg_dark : R.color.item_bg_light);
    boolean isExpanded = this.expandedPosition == position;
    holder.findView(R.id.ll_item_diagram).setVisibility(isExpanded ? View.VISIBLE : View.GONE);
    // Expansion needs a numeric value shorter than the 19 characters of Long.MAX_VALUE, e.g.
    // "12345" qualifies but a 19-character number does not.
    boolean canExpand = DisplayUtils.isNumeric(item.value) && item.value.length() < String.valueOf(Long.MAX_VALUE).length();
    // The expanded row shows the collapse icon; other rows show the enabled or disabled expand
    // icon depending on canExpand.
    holder.setImageRes(R.id.btn_item_expand, isExpanded ?
        R.mipmap.ic_unexpand_selected : canExpand ? R.mipmap.ic_expand_selected : R.mipmap.ic_expand_disable);
    // ExpandClickListener reads the row position back from this tag.
    holder.findView(R.id.btn_item_expand).setTag(position);
    holder.findView(R.id.btn_item_expand).setEnabled(canExpand);
    holder.findView(R.id.btn_item_expand).setOnClickListener(new ExpandClickListener(this, holder));

    if (isExpanded) {
      reading = (Reading) this.valueMap.get(item.hexid);
      if (reading != null) {
        holder.setText(R.id.tv_item_max, reading.valueText());
        holder.setText(R.id.tv_item_min, reading.altValueText());
      }

      float value2;
      try {
        // As in line-chart mode, unparsable values become 0.
        value2 = Float.parseFloat(item.value);
      } catch (Exception e) {
        value2 = 0;
      }
      chartPanel = (ChartPanelController) this.chartMap.get(position);
      CombineLineView chartView2 = holder.findView(R.id.line_chart);
      // Same rebuild rule as in line-chart mode. Here the controller also gets the dashboard
      // container and starts in line mode.
      if (chartPanel == null || chartView2.hashCode() != chartPanel.getChartId()) {
        chartView2.resetData();
        chartPanel = new ChartPanelController(chartView2, holder.findView(R.id.rl_dashboard));
        chartPanel.switchToLine();
        this.chartMap.put(position, chartPanel);
        this.chartViews.add(chartView2);
      }
      // Zoom labels read like X2, built from the controller's current zoom counts.
      holder.setText(R.id.lab_ZoomIn, new StringBuilder().append("X").append(chartPanel.getZoomXCount()).toString());
      holder.setText(R.id.lab_ZoomOut, "X" + chartPanel.getZoomY());
      holder.findView(R.id.iv_show_line_chart).setSelected(chartPanel.isLineMode());
      holder.findView(R.id.iv_show_dashboard).setSelected(chartPanel.isDashboardMode());

      try {
        reading = (Reading) valueMap.get(item.hexid);
        // The shown bounds merge the item's own max and min with the reading's texts, and an empty
        // result becomes 0. A missing reading or unparsable text throws and is caught below,
        // leaving the chart unchanged.
        String maxStr = DisplayUtils.max(item.max, reading.valueText());
        float maxValue = !TextUtils.isEmpty(maxStr) ? Float.parseFloat(maxStr) : 0;

        String minStr = DisplayUtils.min(item.min, reading.altValueText());
        float minValue = !TextUtils.isEmpty(minStr) ? Float.parseFloat(minStr) : 0;

        // INVISIBLE rather than GONE keeps the zoom controls' space in the layout while the
        // dashboard is shown.
        holder.findView(R.id.layout_zoom_group).setVisibility(chartPanel.isDashboardMode() ? View.INVISIBLE : View.VISIBLE);
        holder.findView(R.id.iv_show_zoom).setVisibility(!chartPanel.isDashboardMode() ? View.VISIBLE : View.INVISIBLE);
        // Data is pushed only while unlocked, so a locked expanded chart keeps its last values.
        if (!locked) {
          chartPanel.setFrameVisible(locked);
          chartPanel.updateDisplay(minValue, maxValue, value2);
          if (reading.negative) {
            chartPanel.setLineRange(Float.parseFloat(reading.name), Float.parseFloat(reading.unit));
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Every view routed to onClick must carry its Integer position here before its listener is
    // set. The zoom icon instead gets a listener that holds the position itself.
    holder.findView(R.id.iv_item_check).setTag(position);
    holder.findView(R.id.iv_show_line_chart).setTag(position);
    holder.findView(R.id.iv_show_dashboard).setTag(position);
    holder.findView(R.id.iv_show_prompt).setTag(position);
    holder.findView(R.id.iv_show_zoom).setTag(position);
    holder.findView(R.id.layoutX).setTag(position);
    holder.findView(R.id.btn_refresh).setTag(position);
    holder.findView(R.id.layoutY).setTag(position);
    holder.findView(R.id.iv_item_warning).setTag(position);
    holder.findView(R.id.ll_item_top).setTag(position);
    holder.findView(R.id.iv_item_check).setOnClickListener(this);
    holder.findView(R.id.iv_show_line_chart).setOnClickListener(this);
    holder.findView(R.id.iv_show_dashboard).setOnClickListener(this);
    holder.findView(R.id.iv_show_prompt).setOnClickListener(this);
    holder.findView(R.id.layoutX).setOnClickListener(this);
    holder.findView(R.id.layoutY).setOnClickListener(this);
    holder.findView(R.id.btn_refresh).setOnClickListener(this);
    holder.findView(R.id.iv_item_warning).setOnClickListener(this);
    holder.findView(R.id.ll_item_top).setOnClickListener(this);
    holder.findView(R.id.iv_show_zoom).setOnClickListener(new CheckToggleListener(this, position));
  }

  @Override
  public void onClick(View view) {
    // The tag must be the Integer position set in bind; any other tag fails here.
    int position = (Integer) view.getTag();
    if (view.getId() == R.id.ll_item_top) {
      // Both the old and the new clicked rows are redrawn so the marker moves.
      notifyItemChanged(this.clickedPosition);
      this.clickedPosition = position;
      notifyItemChanged(position);
    } else if (view.getId() == R.id.iv_item_check) {
      boolean beChecked = !isChecked(position);
      // At most 8 items can be checked. Checking a ninth shows a toast and changes nothing, while
      // unchecking is always allowed.
      if (checkedCount() == 8 && beChecked) {
        Toast.makeText(view.getContext(), R.string.toast_ds_check_enough, Toast.LENGTH_SHORT).show();
        return;
      }
      // The icon is updated in place, so the row is not redrawn for a check change.
      if (view instanceof ImageView) {
        ((ImageView) view).setImageResource(
            beChecked ? R.mipmap.ic_checkbox_checked : R.mipmap.ic_checkbox_unchecked);
      }
      checkedMap.put(position, beChecked);
      if (callback != null) {
        callback.onCheckedCountChanged(checkedCount(), getItemCount());
      }
    } else {
      if (view.getId() == R.id.iv_show_line_chart) {
        if (this.chartMap == null) {
          return;
        }
        ChartPanelController chartPanel = (ChartPanelController) this.chartMap.get(position);
        if (chartPanel == null) {
          return;
        }
        chartPanel.switchToLine();
        // Switching to line view also empties chartMap and releases the lock, so every row builds
        // a fresh controller on its next bind.
        clearCharts();
      } else if (view.getId() == R.id.iv_show_dashboard) {
        if (this.chartMap == null) {
          return;
        }
        ChartPanelController chartPanel3 = (ChartPanelController) this.chartMap.get(position);
        if (chartPanel3 == null) {
          return;
        }
        chartPanel3.switchToDashboard();
      } else {
        // The prompt and warning icons open the range dialog. When a range is set, the dialog is
        // prefilled with unit as min and name as max, and confirmation goes to ValueEditListener
        // for this row.
        if (view.getId() == R.id.iv_show_prompt || view.getId() == R.id.iv_item_warning) {
          Reading reading = (Reading) this.valueMap.get(this.streamItems.get(position).hexid);
          if (reading == null) {
            return;
          }

          this.dialog = new MinMaxInputDialog(this.activity);
          if (reading.negative) {
            this.dialog.setValues(reading.unit, reading.name);
          }
          this.dialog.listener = new ValueEditListener(this, position);
          this.dialog.show();
          return;
        }
        // The X label area zooms out, the Y label area cycles the Y zoom and the refresh button
        // zooms in; any other view is ignored.
        if (view.getId() == R.id.layoutX) {
          ChartPanelController chartPanel4 = (ChartPanelController) this.chartMap.get(position);
          if (chartPanel4 == null) {
            return;
          }
          chartPanel4.zoomOut();
        } else if (view.getId() == R.id.layoutY) {
          ChartPanelController chartPanel5 = (ChartPanelController) this.chartMap.get(position);
          if (chartPanel5 == null) {
            return;
          }
          chartPanel5.cycleZoomY();
        } else {
          if (view.getId() != R.id.btn_refresh) {
            return;
          }
          ChartPanelController chartPanel6 = (ChartPanelController) this.chartMap.get(position);
          if (chartPanel6 == null) {
            return;
          }
          chartPanel6.zoomIn();
        }
      }
      // Only the chart-mode and zoom branches reach this line, and it redraws the row with the new
      // chart state.
      notifyItemChanged(position);
    }
  }

  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // The valueMap is loaded here too because this override calls the base inflateHolder directly
    // and skips the override above.
    this.valueMap = this.activity.itemStatsByHexId;
    return super.inflateHolder(parent, viewType);
  }

  @Override
  public final int getLayoutId() {
    // The line-chart layout takes priority; otherwise useStreamLayout picks between the two list
    // layouts.
    if (this.showLineChart) {
      return R.layout.item_select_show_line_layout;
    }
    return useStreamLayout ? R.layout.item_select_stream : R.layout.item_default_stream;
  }

  /**
   * 选择个数
   */
  public final int checkedCount() {
    int count;
    if (this.checkedMap == null) {
      return 0;
    }
    count = 0;
    // Only positions 0 to getItemCount()-1 are counted, so entries beyond the list are ignored.
    // Counting also stores false for any position not yet seen.
    for (int i = 0; i < getItemCount(); i++) {
      if (isChecked(i)) {
        count++;
      }
    }
    return count;
  }

  /**
   * Never returns null: an unknown position is stored as unchecked and reported false.
   */
  public final boolean isChecked(int position) {
    if (this.checkedMap == null) {
      this.checkedMap = new HashMap();
    }
    Boolean isChecked = (Boolean) this.checkedMap.get(position);
    if (isChecked == null) {
      this.checkedMap.put(position, false);
      return false;
    }
    return isChecked;
  }

  /**
   * Dropping every controller makes bind build fresh ones, and releasing the lock lets those new
   * charts receive data.
   */
  public final void clearCharts() {
    this.locked = false;
    this.chartMap.clear();
  }
}
