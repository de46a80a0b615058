/*
 * ListView adapter that picks each row's layout from a DelegateMap and binds data stream rows.
 * getView asks the chosen delegate for the layout, inflates a new row with a ViewHolder or reuses
 * a recycled one, then calls convert, which casts the item to CDSItem and this to
 * DataStreamAdapter, so binding works only in that subclass. convert reads the adapter's limit,
 * check, expand and chart state, colours readings outside user limits red, builds or reuses the
 * expanded row's ChartPanelController, and tags each clickable child with its position so shared
 * click handlers know the row. refreshItem rebinds one visible row in place.
 */
package app.datastream;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draronex.appcore.diagnosis.message.CDSMessage.CDSItem;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.diagnostic.common.DisplayUtils;
import com.ralmezo.SMARTBT.R;
import dashboard.ChartPanelController;
import decimal.Reading;

import java.util.List;

/**
 * Multiple types of items and different styles of adapter
 */
public class MultiTypeAdapter<T> extends BaseAdapter {
    public Context context;
    public List<T> items;
    /**
     * View type to delegate; DefaultDelegateAdapter registers its delegate here.
     */
    public DelegateMap<T> delegateMap;

    public MultiTypeAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
        this.delegateMap = new DelegateMap<>();
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final T getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        // With no delegates the BaseAdapter default applies; otherwise the delegate at the last
        // index, which holds the largest key in the sorted SparseArrayCompat, is prepared and its
        // key returned for every position, so all rows share one view type.
        boolean hasItemDelegates = this.delegateMap.delegates.size() > 0;
        if (!hasItemDelegates)
            return super.getItemViewType(position);
        else {
            T item = items.get(position);
            ItemDelegate<T> delegate;
            DelegateMap<T> delegateMap = this.delegateMap;
            int maxLoop = delegateMap.delegates.size() - 1;
            if (maxLoop >= 0) {
                delegate = delegateMap.delegates.valueAt(maxLoop);
                delegate.prepare();
            } else
                throw new IllegalArgumentException("No ItemViewDelegate added that matches position=" + position + " in data source");
            return delegateMap.delegates.keyAt(maxLoop);
        }
    }

    @Override
    public final int getViewTypeCount() {
        // Matches getItemViewType: one type per registered delegate, e.g. the single default
        // delegate gives 1.
        boolean hasItemDelegates = this.delegateMap.delegates.size() > 0;
        if (!hasItemDelegates)
            return super.getViewTypeCount();
        else
            return this.delegateMap.delegates.size();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        int layoutId;
        ViewHolder holder = null;

        T item = items.get(position);
        ItemDelegate<T> delegate;
        DelegateMap<T> delegateMap = this.delegateMap;
        // Same delegate choice as getItemViewType, so the inflated layout matches the reported
        // view type.
        int maxLoop = delegateMap.delegates.size() - 1;
        if (maxLoop >= 0) {
            delegate = (ItemDelegate) delegateMap.delegates.valueAt(maxLoop);
            delegate.prepare();
        } else {
            throw new IllegalArgumentException("No ItemViewDelegate added that matches position=" + position + " in data source");
        }
        layoutId = delegate.getLayoutId();
        // A new row is inflated with parent for layout params but not attached, since ListView
        // attaches it; the ViewHolder constructor stores itself as the tag read back when the row
        // is recycled.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        convert(holder, getItem(position), position);
        return holder.root;
    }

    public void convert(ViewHolder holder, T item, int position) {

        CDSItem cdsItem = (CDSItem) item;

        DataStreamAdapter adapter = (DataStreamAdapter) this;

        // The limits map is re-read from the activity on every bind so limit edits made there
        // reach the row.
        adapter.limitsByHex = adapter.activity.itemStatsByHexId;

        // findViewById yields null when the layout has no such view, so this flag is guarded.
        View clickedFlag = holder.findView(R.id.item_clicked_flag);
        if (clickedFlag != null) {
            clickedFlag.setVisibility(position == adapter.clickedPosition ? View.VISIBLE : View.GONE);
        }


        holder.setText(R.id.tv_item_unit, cdsItem.unit);
        // Labels are 1-based: position 0 named RPM shows "1:RPM".
        holder.setText(R.id.tv_item_label, (position + 1) + ":" + cdsItem.name);
        holder.setText(R.id.tv_item_value, cdsItem.value);
        holder.setText(R.id.tv_item_unit, cdsItem.unit);

        if (adapter.listener != null) {
            // editing is overwritten on each bind from the listener, so a value set elsewhere
            // lasts only until the next bind.
            adapter.editing = adapter.listener.isReadOnly();
        }
        if (adapter.showReference) {
            holder.setText(R.id.tv_item_reference_value, cdsItem.ref);
            holder.findView(R.id.tv_item_reference_value).setVisibility(View.VISIBLE);
            holder.findView(R.id.tv_item_reference_value_line).setVisibility(View.VISIBLE);
        } else {
            holder.findView(R.id.tv_item_reference_value).setVisibility(View.GONE);
            holder.findView(R.id.tv_item_reference_value_line).setVisibility(View.GONE);
        }
        Reading limits = (Reading) adapter.limitsByHex.get(cdsItem.hexid);
        int fgTitle = adapter.activity.getResources().getColor(R.color.color_white_text_int_black);
        int fgText = adapter.activity.getResources().getColor(R.color.common_txt_color);
        // Limits apply only once set (negative true); unit holds the minimum and name the maximum.
        // With min 10, max 90 and value 95 the max comparison is positive and the row turns red; a
        // value that does not parse throws and is caught, keeping the default colours.
        if (limits != null && limits.negative) {
            try {
                float value = Float.parseFloat(cdsItem.value);

                boolean outOfRange = Float.compare(value, Float.parseFloat(limits.unit)) < 0 || Float.compare(value, Float.parseFloat(limits.name)) > 0;

                // Equivalent to outOfRange and not selected: the first out-of-range reading for a
                // Reading sets selected, starts recording and notifies the listener, and later
                // ones stay quiet while selected remains true.
                if (!(limits.selected || !outOfRange)) {
                    limits.selected = true;
                    adapter.activity.isRecording = true;
                    if (adapter.listener != null) {
                        adapter.listener.onOutOfRange();
                    }
                }
                if (outOfRange) {
                    fgTitle = adapter.activity.getResources().getColor(R.color.color_text_red);
                    fgText = adapter.activity.getResources().getColor(R.color.color_text_red);
                }

            } catch (Exception e) {
            }
        }
        // The warning icon is shown only for items with active limits; tapping it opens the limit
        // dialog.
        holder.findView(R.id.iv_item_warning).setVisibility(limits == null || !limits.negative ? View.GONE : View.VISIBLE);
        ((TextView) holder.findView(R.id.tv_item_label)).setTextColor(fgTitle);
        ((TextView) holder.findView(R.id.tv_item_value)).setTextColor(fgText);
        holder.setImageResource(R.id.iv_item_check, adapter.isChecked(position) ? R.mipmap.ic_checkbox_checked : R.mipmap.ic_checkbox_unchecked);
        // Rows alternate backgrounds, even positions dark.
        holder.findView(R.id.ll_item_root).setBackgroundResource(position % 2 == 0 ? R.color.item_bg_dark : R.color.item_bg_light);

        boolean isExpanded = adapter.expandedPosition == position;
        holder.findView(R.id.ll_item_diagram).getVisibility();
        holder.findView(R.id.ll_item_diagram).setVisibility(isExpanded ? View.VISIBLE : View.GONE);


        // A value can be charted only when numeric and shorter than the 19 digits of
        // Long.MAX_VALUE, so a 19-character value leaves the expand button disabled.
        boolean canShowDiagram = DisplayUtils.isNumeric(cdsItem.value) && cdsItem.value.length() < String.valueOf(Long.MAX_VALUE).length();
        holder.setImageResource(R.id.btn_item_expand, isExpanded ? R.mipmap.ic_unexpand_selected : canShowDiagram ? R.mipmap.ic_expand_selected : R.mipmap.ic_expand_disable);

        // The tag carries the position for ExpandClickListener; a fresh listener tied to this
        // holder is attached on each bind.
        holder.findView(R.id.btn_item_expand).setTag(position);
        holder.findView(R.id.btn_item_expand).setEnabled(canShowDiagram);
        holder.findView(R.id.btn_item_expand).setOnClickListener(new ExpandClickListener(adapter, holder));

        // Only the expanded row fills its chart area; the others keep it hidden above.
        if (isExpanded) {
            Reading ref = (Reading) adapter.limitsByHex.get(cdsItem.hexid);
            if (ref != null) {
                holder.setText(R.id.tv_item_max, ref.valueText());
                holder.setText(R.id.tv_item_min, ref.altValueText());
            }
            // Non-numeric values plot as 0.
            float fltValue = 0.0f;
            try {
                fltValue = Float.parseFloat(cdsItem.value);
            } catch (Exception e2) {
            }
            ChartPanelController controller = (ChartPanelController) adapter.chartStates.get(position);
            CombineLineView chartBase = (CombineLineView) holder.findView(R.id.line_chart);
            // A recycled row may carry another chart view, so the controller is rebuilt for it
            if (!(controller != null && chartBase.hashCode() == controller.getChartId())) {
                // A new controller starts with cleared chart data in line mode and is stored under
                // this position for the click handlers.
                chartBase.resetData();
                controller = new ChartPanelController(chartBase, holder.findView(R.id.rl_dashboard));
                controller.switchToLine();
                adapter.chartStates.put(position, controller);
                adapter.chartViews.add(chartBase);
            }
            // The zoom labels show the X zoom count and the Y zoom level with an X prefix, e.g.
            // "X2".
            holder.setText(R.id.lab_ZoomIn, "X" + controller.getZoomXCount());
            holder.setText(R.id.lab_ZoomOut, "X" + controller.getZoomY());
            holder.findView(R.id.iv_show_line_chart).setSelected(controller.isLineMode());
            holder.findView(R.id.iv_show_dashboard).setSelected(controller.isDashboardMode());
            try {
                float fltMax = 0.0f;
                float fltMin = 0.0f;
                Reading reading = (Reading) adapter.limitsByHex.get(cdsItem.hexid);
                if (reading != null) {
                    // The display range combines the item's own max and min with the Reading's
                    // texts through DisplayUtils; with no Reading, or an empty result, that bound
                    // stays 0.
                    String maxValue = DisplayUtils.max(cdsItem.max, reading.valueText());
                    if (!TextUtils.isEmpty(maxValue)) {
                        fltMax = Float.parseFloat(maxValue);
                    }
                    String minValue = DisplayUtils.min(cdsItem.min, reading.altValueText());
                    if (!TextUtils.isEmpty(minValue)) {
                        fltMin = Float.parseFloat(minValue);
                    }
                }


                // Zoom controls are hidden in dashboard mode but keep their space, since INVISIBLE
                // is used rather than GONE.
                holder.findView(R.id.layout_zoom_group).setVisibility(controller.isDashboardMode() ? View.INVISIBLE : View.VISIBLE);
                holder.findView(R.id.iv_show_zoom).setVisibility(controller.isDashboardMode() ? View.INVISIBLE : View.VISIBLE);

                // Chart data is pushed only while not editing, with the frame hidden; when limits
                // are active the line range receives the maximum (name) first and the minimum
                // (unit) second.
                if (!adapter.editing) {
                    controller.setFrameVisible(adapter.editing);
                    controller.updateDisplay(fltMin, fltMax, fltValue);
                    if (reading != null && reading.negative) {
                        controller.setLineRange(Float.parseFloat(reading.name), Float.parseFloat(reading.unit));
                    }
                }

            } catch (Exception e3) {
                 e3.printStackTrace();
            }
        }

        // A recycled row may have shown another position, so every clickable child is retagged on
        // each bind; the shared onClick reads these tags.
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
        // These controls share the adapter as listener; the zoom button gets its own listener
        // holding the position.
        holder.findView(R.id.iv_item_check).setOnClickListener(adapter);
        holder.findView(R.id.iv_show_line_chart).setOnClickListener(adapter);
        holder.findView(R.id.iv_show_dashboard).setOnClickListener(adapter);
        holder.findView(R.id.iv_show_prompt).setOnClickListener(adapter);
        holder.findView(R.id.layoutX).setOnClickListener(adapter);
        holder.findView(R.id.layoutY).setOnClickListener(adapter);
        holder.findView(R.id.btn_refresh).setOnClickListener(adapter);
        holder.findView(R.id.iv_item_warning).setOnClickListener(adapter);
        holder.findView(R.id.ll_item_top).setOnClickListener(adapter);
        holder.findView(R.id.iv_show_zoom).setOnClickListener(new ZoomClickListener(adapter, position));
    }

    /**
     * Rebinds one row in place without notifying the whole list: the child index is the position
     * minus the first visible position, e.g. first 5 and position 7 uses child 2. Positions off
     * screen are skipped and bind normally when scrolled into view.
     */
    public final void refreshItem(ListView listView, int position) {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        if (position >= first && position <= last) {
            View wantView = listView.getChildAt(position - first);
            getView(position, wantView, listView);
        }
    }
}
