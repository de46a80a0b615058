/*
 * Binds a CsvItemBean to a compare row that shows its short name and its point value at the
 * activity's selected index.
 */
package app.velrinex;

import android.text.TextUtils;

import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.recyclerview.csv.CsvItemBean;
import com.ralmezo.SMARTBT.R;

import datastream.adapter.GenericAdapter;
import datastream.adapter.ItemViewHolder;

public final class CompareItemBinder implements GenericAdapter.ViewBinder {
    public final CSVDataTraceActivity activity;

    @Override
    public final int getLayoutId() {
        return R.layout.item_y_compare_layout;
    }

    @Override
    public final void bind(Object previous, ItemViewHolder holder, int position) {
        CsvItemBean bean = (CsvItemBean) previous;

        if (TextUtils.isEmpty(bean.name)) {
            // An empty name clears the row's text and returns, so a recycled row shows no previous
            // text.
            holder.setText(R.id.tvCompareTitle, "");
            holder.setText(R.id.tvCompareValue, "");
            return;
        }
        // Only the text before the first colon is shown; for example, "Speed:raw" becomes "Speed".
        holder.setText(R.id.tvCompareTitle, bean.name.contains(":") ? bean.name.split(":")[0] : bean.name);
        // An index past the end of the bean's points shows "0" instead of throwing. Example:
        // selectedIndex 5 with 3 points gives "0".
        holder.setText(R.id.tvCompareValue, this.activity.selectedIndex < bean.xPoints.size() ? "" + bean.xPoints.get(this.activity.selectedIndex).value : "0");
    }

    public CompareItemBinder(CSVDataTraceActivity activity) {
        this.activity = activity;
    }
}
