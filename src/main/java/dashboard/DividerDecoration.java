/*
 * RecyclerView decoration that reserves dividerHeight pixels of blank space under each item and
 * draws nothing into that space.
 */
package dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmezo.SMARTBT.R;

public final class DividerDecoration extends RecyclerView.ItemDecoration {
    // 分割线高度
    public int dividerHeight;

    /**
     * dividerH is in pixels, like all item offsets. The context is used only to look up the
     * divider drawable.
     */
    public DividerDecoration(Context context, int dividerH) {
        super();

        ContextCompat.getDrawable(context, R.drawable.line_divider);

        dividerHeight = dividerH;

    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The bottom inset applies to every item, the last one included, so the list ends with one
        // extra gap of dividerHeight.
        super.getItemOffsets(outRect, view, parent, state);
        //获取规定分割线空间
        outRect.set(0, 0, 0, dividerHeight);
    }

    @Override
    public final void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // 不做额外绘制
    }
}
