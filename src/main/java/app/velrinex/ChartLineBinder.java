/*
 * Binds one CsvItemBean per row to the chart-line item layout. It sets the title, copies the
 * bean's points into the row's ChartLineView and redraws it. It also stores the view-to-bean pair
 * in the activity's item cache and attaches a new selection listener.
 */
package app.velrinex;

import android.text.TextUtils;

import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.recyclerview.csv.CsvItemBean;
import com.draronex.appcore.widgetview.ChartLineView;
import com.ralmezo.SMARTBT.R;

import datastream.adapter.GenericAdapter;
import datastream.adapter.ItemViewHolder;

import java.util.ArrayList;

public final class ChartLineBinder implements GenericAdapter.ViewBinder {
    public final CSVDataTraceActivity activity;

    @Override
    public final int getLayoutId() {
        return R.layout.item_stream_chartline;
    }

    @Override
    public final void bind(Object previous, ItemViewHolder holder, int position) {
        CsvItemBean bean = (CsvItemBean) previous;
        // The title is the name plus a full-width bar and the unit, or just the name when the unit
        // is empty.
        holder.setText(R.id.tv_y_title, bean.name + (TextUtils.isEmpty(bean.unit) ? "" : " \uff5c " + bean.unit));
        ChartLineView chartView = (ChartLineView) holder.findView(R.id.clv_line_chart);
        ChartBindingListener listener = new ChartBindingListener(this);

        // The row position is stored on the bean, which also becomes the view's tag and selected
        // item.
        bean.viewId = position;
        chartView.setTag(bean);
        chartView.selectedItem = bean;
        if (chartView.points == null) {
            chartView.points = new ArrayList();
        }
        // Points are replaced, not appended, because a recycled view still holds the previous
        // row's list.
        chartView.points.clear();
        chartView.points.addAll(bean.xPoints);
        chartView.invalidate();
        // A view reused for another row overwrites its cache entry with the new bean.
        this.activity.itemCache.put(chartView, bean);
        chartView.listener = listener;
    }

    public ChartLineBinder(CSVDataTraceActivity activity) {
        this.activity = activity;
    }
}
