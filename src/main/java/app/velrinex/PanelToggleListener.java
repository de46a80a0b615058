/*
 * Toggles the activity's left panel between expanded and collapsed. It flips the enabled flag and
 * swaps the state icon. It then sets the outer layout width to 260dp or 50dp, shows or hides the
 * inner part, and rebinds the chart list.
 */
package app.velrinex;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.ralmezo.SMARTBT.R;

public final class PanelToggleListener implements View.OnClickListener {
    public final CSVDataTraceActivity activity;

    @Override
    public void onClick(View v) {
        activity.enabled = !activity.enabled;

        activity.leftOpenStateImage.setImageResource(activity.enabled ? R.mipmap.img_state_close : R.mipmap.img_state_open);
        // The cast assumes the left layout sits inside a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) activity.leftTotalLayout.getLayoutParams();
        // 展开/收起时左侧面板宽度(dp)
        layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                activity.enabled ? 260 : 50, Resources.getSystem().getDisplayMetrics());
        activity.leftPartLayout.setVisibility(activity.enabled ? View.VISIBLE : View.GONE);
        // The edited params are set back on the view so the new width takes effect.
        activity.leftTotalLayout.setLayoutParams(layoutParams);
        // Chart rows are rebound after the panel width changes.
        activity.chartLineAdapter.notifyDataSetChanged();
    }

    public PanelToggleListener(CSVDataTraceActivity activity) {
        this.activity = activity;
    }
}
