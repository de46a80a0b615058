/*
 * Backs the data stream list, where each row shows one CDSItem, and holds the per-row state that
 * MultiTypeAdapter.convert reads: checked rows, the single expanded row, the last clicked row and
 * the chart controller of the expanded row. It is the click listener for most row controls.
 * convert tags each control with its row position, and onClick reads that tag to act on the right
 * row, then rebinds only that row through refreshItem. Limit editing opens a MinMaxInputDialog
 * whose LimitInputListener writes back into limitsByHex, and changes are reported to the optional
 * DataStreamCallback.
 */
package app.datastream;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.draronex.appcore.diagnosis.message.CDSMessage.CDSItem;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.ralmezo.SMARTBT.R;
import datastream.adapter.DataStreamCallback;
import dashboard.ChartPanelController;
import decimal.Reading;
import app.datastream3.MinMaxInputDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class DataStreamAdapter extends DefaultDelegateAdapter<CDSItem> implements View.OnClickListener {

    /**
     * Optional callback; callers check it for null before each use, so the adapter also runs
     * without one.
     */
    public DataStreamCallback listener;
    public boolean editing;
    /**
     * Position of the single expanded row, or -1 when none is expanded, so only one row can show
     * its chart at a time.
     */
    public int expandedPosition;
    /**
     * Maps row position to the ChartPanelController built for that row's chart; resetCharts clears
     * it, after which convert builds a fresh controller for the expanded row.
     */
    public HashMap chartStates;
    /**
     * Hex id to Reading limits; convert reassigns it from the activity's map on every bind, so it
     * stays null until a row has been bound.
     */
    public HashMap limitsByHex;
    public boolean showReference = false;
    public int clickedPosition = 0;
    /**
     * Collects each chart view that convert builds a controller for.
     */
    public ArrayList chartViews;


    /**
     * Row position to checked flag; positions never queried are absent and count as unchecked.
     */
    public HashMap checkedItems;
    public List<CDSItem> items2;
    public DataStreamActivity activity;
    public ListView listView;
    public MinMaxInputDialog dialog;

    @Override
    public final void onClick(View v) {
        // Every control routed here carries its row position as an Integer tag, set in convert.
        int position = ((Integer) v.getTag()).intValue();
        if (v.getId() == R.id.ll_item_top) {
            selectItem(position);
        } else if (v.getId() == R.id.iv_item_check) {
            boolean itemState = !isChecked(position);
            // At most 8 rows can be checked: with 8 already checked, checking a ninth shows a
            // toast and changes nothing, while unchecking always proceeds because itemState is
            // then false.
            if (countChecked() == 8 && itemState) {
                Toast.makeText(v.getContext(), R.string.toast_ds_check_enough, Toast.LENGTH_SHORT).show();
                return;
            }
            if (v instanceof ImageView) {
                ((ImageView) v).setImageResource(itemState ? R.mipmap.ic_checkbox_checked : R.mipmap.ic_checkbox_unchecked);
            }
            // The icon is updated in place and the map written so later binds show the same state
            // without a full refresh.
            this.checkedItems.put(Integer.valueOf(position), Boolean.valueOf(itemState));
            if (this.listener != null) {
                this.listener.onCheckedCountChanged(countChecked(), getCount());
            }
        } else {
            if (v.getId() == R.id.iv_show_line_chart) {
                if (this.chartStates == null) {
                    return;
                }
                ChartPanelController controller = (ChartPanelController) this.chartStates.get(Integer.valueOf(position));
                if (controller == null) {
                    return;
                }
                controller.switchToLine();
                // Returning to the line chart also drops every controller and leaves editing, so
                // the rebind below builds a new line-mode controller for this row.
                resetCharts();
            } else if (v.getId() == R.id.iv_show_dashboard) {
                if (this.chartStates == null) {
                    return;
                }
                ChartPanelController controller = (ChartPanelController) this.chartStates.get(Integer.valueOf(position));
                if (controller == null) {
                    return;
                }
                controller.switchToDashboard();
            } else if (v.getId() == R.id.iv_show_prompt || v.getId() == R.id.iv_item_warning) {
                String hexID = ((CDSItem) this.items2.get(position)).hexid;
                Reading ref = (Reading) this.limitsByHex.get(hexID);
                if (ref == null) {
                    return;
                }
                this.dialog = new MinMaxInputDialog(this.activity);
                if (ref.negative) {
                    this.dialog.setValues(ref.unit, ref.name);
                }
                // The listener captures this position so confirmed values are stored for the row
                // that opened the dialog.
                this.dialog.listener = new LimitInputListener(this, position);
                this.dialog.show();
                return;
            } else if (v.getId() == R.id.layoutX) {
                ChartPanelController controller = (ChartPanelController) this.chartStates.get(Integer.valueOf(position));
                if (controller == null) {
                    return;
                }
                controller.zoomOut();
            } else if (v.getId() == R.id.layoutY) {
                ChartPanelController controller = (ChartPanelController) this.chartStates.get(Integer.valueOf(position));
                if (controller == null) {
                    return;
                }
                controller.cycleZoomY();
            } else if (v.getId() == R.id.btn_refresh) {
                ChartPanelController controller = (ChartPanelController) this.chartStates.get(Integer.valueOf(position));
                if (controller == null) {
                    return;
                }
                controller.zoomIn();
            } else {
                return;
            }
            // Reached only by the chart and zoom branches; rebinds just this row so its selected
            // icons and zoom labels follow the controller.
            refreshItem(this.listView, position);
        }
    }

    public DataStreamAdapter(DataStreamActivity activity, ListView listView, List<CDSItem> datas) {
        super(activity, datas);
        // -1 means no row is expanded; both maps start empty.
        this.expandedPosition = -1;
        this.checkedItems = null;
        this.chartStates = null;
        this.chartViews = new ArrayList();
        this.items2 = datas;
        this.activity = activity;
        this.listView = listView;
        this.checkedItems = new HashMap();
        this.chartStates = new HashMap();
    }

    /**
     * Check whether the item passed by position is checked or not.
     *
     * @param position the item position
     * @return true if is checked. otherwise false
     */
    public final boolean isChecked(int position) {
        // Querying an unseen position stores false for it, so this read also fills the map.
        if (this.checkedItems == null) {
            this.checkedItems = new HashMap();
        }
        Boolean value = (Boolean) this.checkedItems.get(Integer.valueOf(position));
        if (value != null) {
            return value.booleanValue();
        }
        this.checkedItems.put(Integer.valueOf(position), Boolean.valueOf(false));
        boolean checked = false;
        return checked;
    }

    /**
     * Count the checked of this adapter.
     *
     * @return the number checked.
     */
    public final int countChecked() {
        if (this.checkedItems == null) {
            return 0;
        }
        int count = 0;
        // Counts positions 0 to getCount()-1 only, so entries left for positions beyond a shrunk
        // list are ignored.
        for (int i = 0; i < getCount(); i++) {
            if (isChecked(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns checked positions as decimal strings in ascending order, e.g. rows 0 and 3 checked
     * gives "0" and "3"; null only when the map is null.
     */
    public final List<String> getCheckedPositions() {
        if (this.checkedItems == null) {
            return null;
        }
        List<String> checked = new ArrayList();
        for (int i = 0; i < getCount(); i++) {
            if (isChecked(i)) {
                checked.add(String.valueOf(i));
            }
        }
        return checked;
    }

    /**
     * Sets whether the data stream is being edited.
     *
     * @param editing the new editing state
     */
    public final void setEditing(boolean editing) {
        this.editing = editing;
        // Only the expanded row has a frame to toggle; with a listener its isReadOnly() decides
        // visibility, otherwise the passed flag does.
        if (this.expandedPosition != -1) {
            ChartPanelController controller = (ChartPanelController) this.chartStates.get(Integer.valueOf(this.expandedPosition));
            if (controller != null) {
                if (this.listener != null) {
                    controller.setFrameVisible(this.listener.isReadOnly());
                } else {
                    controller.setFrameVisible(editing);
                }
            }
        }

    }

    /**
     * Leaves the editing state and drops the chart controllers of all expanded items.
     */
    public final void resetCharts() {
        this.editing = false;
        this.chartStates.clear();
    }


    /**
     * Records the clicked row and rebinds every visible row, so the clicked flag moves from the
     * previously clicked row to this one.
     */
    public final void selectItem(int position) {
        this.clickedPosition = position;
        int first = this.listView.getFirstVisiblePosition();
        int count = this.listView.getLastVisiblePosition();
        ListView listView = this.listView;
        for (int i = first; i <= count; i++) {
            refreshItem(listView, i);
        }
    }
}
