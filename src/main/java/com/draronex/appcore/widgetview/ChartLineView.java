/*
 * Draws a time-series line chart of DataPoint values with y and x axes, dashed grid lines and a
 * touch-driven selection tooltip. onLayout sizes the plot, and onDraw scales the points into
 * screen space and records each one as a MarkerPoint keyed by index. onTouchEvent stores the
 * finger position and flags, which the next onDraw reads to snap to the nearest marker. When a
 * ChartBindingListener is attached, a new selection is pushed to the owning CSVDataTraceActivity
 * and copied to every other chart in its item cache, so the charts share one selected index.
 */
package com.draronex.appcore.widgetview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import app.velrinex.ChartBindingListener;
import app.datastream2.DataPoint;

import com.peldatix.DiagnosticUtilsKt;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.recyclerview.csv.CsvItemBean;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.TextFormats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 显示折线图的控件
 * 根据输入List<DataPoint> 数据 进行 显示
 * 列表中 需要按照 时间 有序排列
 * 包含x y 轴 以及坐标刻度
 */
public class ChartLineView extends View {

    public Paint axisPaint;
    public Paint pointPaint;
    public Paint linePaint;
    public Paint labelPaint;
    public Paint dashPaint;
    /**
     * viewWidth and plotHeight are set in onLayout and read by onDraw, so a draw before the first
     * layout uses zero.
     */
    public int viewWidth;
    public int plotHeight;
    public ArrayList<DataPoint> points = null;
    public float maxValue;
    /**
     * Recomputed in onLayout as one eighth of the height. It is never added to y positions, so
     * this space ends up below the x axis, where the tick labels go.
     */
    public int marginTop = 0;
    /**
     * paddingLeft serves as both the left and the right inset of the plot. paddingBottom is the y
     * of the top end of the y axis, not a bottom margin.
     */
    public float paddingLeft = 55;
    public float paddingBottom = 15;
    public float tickLength = 5;
    public static final int[] LINE_COLORS = {
            Color.parseColor("#0770EB"), // Blue
            Color.parseColor("#DEB518"),
    };
    public Paint tooltipBgPaint;
    public Paint tooltipTextPaint;
    public float touchY;
    /**
     * Maps a point's index in points to its screen position and sample. It is cleared and rebuilt
     * on every draw, so it matches the current list.
     */
    public HashMap markers = new HashMap<Integer, MarkerPoint>();
    public float touchX;
    /**
     * touching and selectable are set by onTouchEvent. touching lets onDraw recompute the nearest
     * point; selectable also lets it push the selection to the activity.
     */
    public boolean touching = false;
    public int xTickCount = 10;
    /**
     * Index of the highlighted point. The tooltip is drawn only when it is nonzero, and other
     * charts set it directly while syncing.
     */
    public int selectedIndex;
    /**
     * Must be a ChartBindingListener when set, because onDraw casts it to that type.
     */
    public SelectionListener listener;
    public boolean selectable = true;
    public Rect yTextBounds = new Rect();
    public Rect zTextBounds = new Rect();
    /**
     * Supplies the unit shown in the tooltip and identifies this chart's own entry in the
     * activity's item cache. It must be non-null whenever selectedIndex is nonzero, since its unit
     * is read without a null check.
     */
    public CsvItemBean selectedItem;

    public interface SelectionListener {
    }

    public ChartLineView(Context context) {
        this(context, null);
    }

    public ChartLineView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All paints are built here, and onDraw changes axisPaint's color and stroke width as it goes.
     * The line, point, axis and label color is the second LINE_COLORS entry when
     * AppHelper.fileProviderAuthority equals a fixed value, otherwise the first.
     */
    public ChartLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        axisPaint = new Paint();
        axisPaint.setAntiAlias(true);

        tooltipBgPaint = new Paint();
        tooltipBgPaint.setAntiAlias(true);
        tooltipTextPaint = new Paint();
        tooltipTextPaint.setAntiAlias(true);

        pointPaint = new Paint();
        pointPaint.setAntiAlias(true);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1.3f);

        points = new ArrayList<>();

        dashPaint = new Paint();
        dashPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setColor(Color.parseColor("#D3D3D3")); // 灰色
        dashPaint.setStrokeWidth(1);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{6, 3}, 0));

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(10f);
        labelPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setStrokeWidth(1f);

        if(TextUtils.equals(AppHelper.fileProviderAuthority, "com.ralmezo.NITRO"))
        {
            pointPaint.setColor(LINE_COLORS[1]);
            linePaint.setColor(LINE_COLORS[1]);
            axisPaint.setColor(LINE_COLORS[1]);
            labelPaint.setColor(LINE_COLORS[1]);
        }
        else
        {
            linePaint.setColor(LINE_COLORS[0]);
            pointPaint.setColor(LINE_COLORS[0]);
            axisPaint.setColor(LINE_COLORS[0]);
            labelPaint.setColor(LINE_COLORS[0]);
        }

    }



    /**
     * Linear scan seeded with the first value, so all-negative data still gives the true maximum.
     * It returns 0 for an empty list, which onDraw avoids by returning early.
     */
    private float getRealMaxValue()
    {
        float max = 0f;
        for(int i = 0; i < points.size(); i++)
        {
            if(i == 0)
            {
                max = points.get(i).value;
            }
            else
            {
                if(points.get(i).value > max)
                {
                    max = points.get(i).value;
                }
            }
        }
        return max;
    }

    /**
     * Same scan as getRealMaxValue for the smallest value; it returns 0 when the list is empty.
     */
    private float getRealMinValue()
    {
        float min = 0f;
        for(int i = 0; i < points.size(); i++)
        {
            if(i == 0)
            {
                min = points.get(i).value;
            }
            else
            {
                if(points.get(i).value < min)
                {
                    min = points.get(i).value;
                }
            }
        }
        return min;
    }

    /**
     * 显示出来时的尺寸相关调整
     */
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Example: a height of 240 gives marginTop 30 and plotHeight 240 - 30 - 15 = 195, so the x
        // axis sits at y 210.
        viewWidth = getWidth();

        marginTop = getHeight() / 8;
        plotHeight = (int) (getHeight() - marginTop - paddingBottom);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are used whatever the mode, so wrap_content takes all the space the
        // parent offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);


        setMeasuredDimension(width, height);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn without points, because the min and max scans and the first and last
        // time lookups below need at least one.
        if(points == null || points.size() == 0)
        {
            return;
        }

        //计算出 需要显示的坐标范围
        float maxR = getRealMaxValue();
        //取两位小数
        String format = TextFormats.createFormat("##0.00").format(maxR);
        Objects.requireNonNull(format);
        maxValue = Float.valueOf(format).floatValue();
        //取最小值 保留两位小数
        float minValue = DiagnosticUtilsKt.roundToTwoDecimals(getRealMinValue());
        // The value range is split into four bands of equal pixel height. Example: max 10, min 2
        // and plotHeight 400 give ySpace 2 and yUnitHeight 100, so the labels read 10, 8, 6, 4, 2
        // from top to bottom.
        float yAxis = maxValue - minValue;
        float ySpace = yAxis /  4;
        float yUnitHeight = plotHeight * 1f / (4 * 1f);

        //绘制坐标 片段
        axisPaint.setColor(Color.parseColor("#666666"));
        // The color reset above undoes the red left by the last selection marker. The stroke width
        // of 2 set there stays on axisPaint for these axis lines. The y axis runs from
        // paddingBottom down to plotHeight + paddingBottom.
        canvas.drawLine(paddingLeft, paddingBottom, paddingLeft, plotHeight + paddingBottom, axisPaint);
        canvas.drawLine(paddingLeft, plotHeight + paddingBottom, viewWidth - paddingLeft, plotHeight + paddingBottom, axisPaint);
        float placeHolder = paddingBottom;
        float tickLen = paddingLeft - tickLength;
        float value = maxValue;
        Rect rect = new Rect();

        String yText = String.valueOf(value);
        axisPaint.getTextBounds(yText, 0, yText.length(), rect);
        // Label height is measured once from the top value and reused to center every label
        // vertically on its tick.
        float yTextHeight = rect.height() * 1f;
        for (int i = 0; i <= 4; i++) {
            canvas.drawLine(paddingLeft, placeHolder, tickLen, placeHolder, axisPaint);

            //绘制文字说明
            yText = TextFormats.createFormat("##0.00").format(value);
            value = value - ySpace;
            axisPaint.getTextBounds(yText, 0, yText.length(), rect);
            // Each label is placed so it ends at the left end of its tick.
            canvas.drawText(yText, tickLen - rect.width(), placeHolder + yTextHeight / 2, labelPaint);

            //绘制虚线
            if (i != 4) {
                // 创建虚线路径
                Path dashPath = new Path();
                // No dashed line is drawn for the last row, because that row is the x axis.
                dashPath.moveTo(paddingLeft, placeHolder);
                dashPath.lineTo(viewWidth - paddingLeft, placeHolder);
                canvas.drawPath(dashPath, dashPaint);
            }

            placeHolder += yUnitHeight;
        }

        axisPaint.setColor(Color.parseColor("#D3D3D3"));
        placeHolder = paddingLeft;
        // The x ticks split the plot width into xTickCount equal parts and are labeled with time
        // elapsed since the first point. Example: a span of 12345 ms with 10 ticks gives xValue
        // 1234 by integer division, so labels run 0.0 s, 1.234 s … 12.34 s, and the last can fall
        // short of the true end.
        float unitWidth =  (viewWidth - 2 * paddingLeft) / xTickCount;
        //x轴分度 平均 这xx等分
        long from = points.get(0).time;
        long to = points.get(points.size() - 1).time;

        //计算平均间隔的时间 均分
        long xValue = (to - from) / xTickCount;
        Rect rectTick = new Rect();
        for (int i = 0; i <= xTickCount; i++) {
            long t = i * xValue;
            String label = (t / (1000 * 1f)) + " s";
            labelPaint.getTextBounds(label, 0, label.length(), rectTick);
            canvas.drawText(label, placeHolder - rectTick.width() / 2, plotHeight + paddingBottom + rectTick.height() * 2, labelPaint);
            placeHolder += unitWidth;
        }
        //点坐标要确定
        float yLen = ySpace == 0 ? 0f : yUnitHeight / ySpace;
        // Markers are rebuilt below from scratch, in point order.
        markers.clear();
        //绘制line
        Path path = new Path();
        // x positions follow each point's time, not its index. The plot width is divided by the
        // whole time span, and each point moves right by its gap from the previous one, so the
        // last point lands at viewWidth - paddingLeft.
        long spanTime = points.get(points.size() - 1).time - points.get(0).time;
        long preTime = points.get(0).time;
        float position = points.get(0).value;
        float x = paddingLeft;

        //计算出步长
        float stepLen = (viewWidth - 2 * paddingLeft) / (spanTime * 1f);
        //减去最小值 minValue 为线对坐标轴的偏移量
        minValue = DiagnosticUtilsKt.roundToTwoDecimals(getRealMinValue());
        float y = 0f;
        // yLen is pixels per value unit, and it is 0 when all values are equal, which puts every
        // point on the x axis. Continuing the example, yLen 50 puts a value of 6 at 400 - 4 * 50 +
        // 15 = 215, and the maximum 10 at 15, the top tick.
        float origin = Math.abs(position - minValue);
        float yTemp = origin * yLen;
        y = plotHeight - yTemp + paddingBottom;
        MarkerPoint mPoint = new MarkerPoint();
        mPoint.position = new PointF(x, y);
        mPoint.sample = points.get(0);
        markers.put(0, mPoint);
        path.moveTo(x, y);
        // With a single point this loop does not run, leaving one marker and a path with only a
        // starting point.
        for (int i = 1; i < points.size(); i++)
        {
            DataPoint csvItemBean = points.get(i);
            long time = csvItemBean.time;
            float yValue = csvItemBean.value;
            long span = time - preTime;
            x += span * stepLen;
            origin = Math.abs(yValue - minValue);
            yTemp = origin * yLen;
            y = plotHeight - yTemp + paddingBottom;
            MarkerPoint mMarker = new MarkerPoint();
            mMarker.position = new PointF(x, y);
            mMarker.sample = points.get(i);
            markers.put(i, mMarker);
            path.lineTo(x, y);
            preTime = time;
        }

        //进行曲线绘制
        canvas.drawPath(path, linePaint);

        //绘制x轴 当前位置
        if (touchX >= paddingLeft && touching)
        {
            //计算最近的坐标点
            selectedIndex = 0;
            // The nearest point is found by horizontal distance only. On ties the lower index
            // wins, because the comparison is strict.
            for (int i = 1; i < points.size(); i++) {
                MarkerPoint candidate = (MarkerPoint) markers.get(i);
                MarkerPoint best = (MarkerPoint) markers.get(selectedIndex);
                if (Math.abs(candidate.position.x - touchX) < Math.abs(best.position.x - touchX)) {
                    selectedIndex = i;
                }
            }
            //画一个红色的圆点在 touch的地方

            if (markers.containsKey(selectedIndex)) {
                // Only an index with a marker is drawn. The index is the point whose x is
                // nearest the touch.
                MarkerPoint markerPoint = (MarkerPoint) markers.get(selectedIndex);
                axisPaint.setColor(Color.RED);
                x = markerPoint.position.x;
                y = markerPoint.position.y;
                // touchX and touchY snap to the chosen point, so the tooltip below anchors on the
                // point rather than on the finger.
                touchX = x;
                touchY = y;
                float radius = 8f;
                canvas.drawCircle(x, y, radius, axisPaint);
                //绘制垂直线
                axisPaint.setStrokeWidth(2);
                canvas.drawLine(x, y, x, plotHeight + paddingBottom, axisPaint);
                // Only a ChartBindingListener works here, because of the cast below. The
                // activity's currentIndex is set on every such draw. The rest runs only when the
                // index differs from activity.selectedIndex, so repeated draws at the same point
                // do not resync.
                if (listener != null && selectable) {
                    float currentX = touchX;
                    getId();
                    int index = selectedIndex;
                    ArrayList<DataPoint> currentPoints = points;
                    CsvItemBean currentItem = selectedItem;
                    ChartBindingListener binding = (ChartBindingListener) listener;
                    CSVDataTraceActivity activity = binding.binder.activity;
                    activity.currentIndex = index;
                    if (activity.selectedIndex != index) {
                        activity.selectedIndex = index;
                        if (index < currentPoints.size()) {
                            // The time shown in the activity is seconds from this chart's first
                            // point, formatted to two decimals.
                            float seconds = (currentPoints.get(index).time - currentPoints.get(0).time) / 1000.0f;
                            String timeText = TextFormats.createFormat("##0.00").format(seconds);
                            activity.xAxisValueText.setText(timeText);
                            //同步其他图表的选中位置
                            for (Object item : activity.itemCache.entrySet()) {
                                Map.Entry entry = (Map.Entry) item;
                                if (entry != null && ((CsvItemBean) entry.getValue()).equals(currentItem)) {
                                    continue;
                                }
                                ChartLineView chart = (ChartLineView) entry.getKey();
                                int syncedIndex = activity.currentIndex;
                                CsvItemBean bean = (CsvItemBean) entry.getValue();
                                chart.selectedItem = bean;
                                if (chart.points == null) {
                                    chart.points = new ArrayList<>();
                                }
                                chart.touchX = currentX;
                                chart.points.clear();
                                chart.selectedIndex = syncedIndex;
                                chart.points.addAll(bean.xPoints);
                                chart.invalidate();
                            }
                        }
                        // Refreshes the activity's data list after each index change.
                        activity.yDataInfoAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // The tooltip and marker show whenever selectedIndex is nonzero, whether or not the finger
        // is down, so a selection stays visible after ACTION_UP. Index 0 shows no tooltip, only
        // the circle drawn while touching.
        if (selectedIndex != 0) {
            //绘制提示框
            tooltipBgPaint.setColor(Color.parseColor("#E5E1EBFA")); // 透明白色
            // The tooltip height is a third of the plot height.
            int rowHeight = plotHeight / 3;
            tooltipTextPaint.setColor(Color.parseColor("#333333"));
            tooltipTextPaint.setTextSize(14.0f);
            tooltipTextPaint.setAntiAlias(true);

            MarkerPoint origionPoint = (MarkerPoint) markers.get(0);
            MarkerPoint maxX = (MarkerPoint) markers.get(selectedIndex);
            if (maxX != null && maxX.sample != null) {
                String xText = "";
                String zText = "";
                // Both text lines use time relative to the first marker and the raw sample value.
                // The unit is appended only when selectedItem has one.
                float seconds = (maxX.sample.time - origionPoint.sample.time) / (1000.0f);
                xText = "X : " + TextFormats.createFormat("##0.00").format(seconds) + " (s)";

                zText = "Y : " + maxX.sample.value + (TextUtils.isEmpty(selectedItem.unit) ? "" : (" ｜ " + selectedItem.unit));
                tooltipTextPaint.getTextBounds(xText, 0, xText.length(), yTextBounds);
                tooltipTextPaint.getTextBounds(zText, 0, zText.length(), zTextBounds);
                //区定tooltip 范围
                float width = 44 + Math.max(yTextBounds.width(), zTextBounds.width());
                float top = 0f;
                float left = 0f;
                float right = 0f;
                float bottom = 0f;
                // The box flips to the left of the point if it would cross the right plot edge. It
                // starts at paddingLeft if the point lies left of the plot, and otherwise starts
                // at the point. Example: viewWidth 600, touchX 500 and width 120 give 620 > 545,
                // so the box spans 380 to 500.
                if (touchX + width > viewWidth - paddingLeft) {
                    left = touchX - width;
                    right = touchX;
                    top = touchY;
                    bottom = touchY + rowHeight;

                    //判断上限
                    if (top < 0) {
                        top = 0;
                        bottom = top + rowHeight;
                    }

                    //判断下限
                    if (bottom > getHeight()) {
                        // The box hangs down from the point's y. If it runs past the bottom of the
                        // view, it is moved up to end paddingBottom above the edge.
                        bottom = getHeight() - paddingBottom;
                        top = bottom - rowHeight;
                    }
                } else if (touchX < paddingLeft) {
                    left = paddingLeft;
                    right = width + left;
                    top = touchY;
                    bottom = touchY + rowHeight;

                    //判断上限
                    if (top < 0) {
                        top = 0;
                        bottom = top + rowHeight;
                    }

                    //判断下限
                    if (bottom > getHeight()) {
                        bottom = getHeight() - paddingBottom;
                        top = bottom - rowHeight;
                    }
                } else {
                    left = touchX;
                    right = width + left;
                    top = touchY;
                    bottom = touchY + rowHeight;

                    //判断上限
                    if (top < 0) {
                        top = 0;
                        bottom = top + rowHeight;
                    }

                    //判断下限
                    if (bottom > getHeight()) {
                        bottom = getHeight() - paddingBottom;
                        top = bottom - rowHeight;
                    }
                }

                //绘制提示框背景
                canvas.drawRect(left, top, right, bottom, tooltipBgPaint);
                float leftHolder = 22;
                // The text rows sit a sixth of the row height down, plus 14 and 28 px, matching
                // the 14 px text size. rowHeight / 6 is integer division.
                float topHolder = rowHeight / 6;
                canvas.drawText(xText, left + leftHolder, top + topHolder + 14, tooltipTextPaint);
                canvas.drawText(zText, left + leftHolder, top + topHolder + 28, tooltipTextPaint);
            }
            // The marker is drawn after the tooltip so it stays on top. While touching, this draws
            // a smaller circle over the 8 px one from above.
            if (markers.containsKey(selectedIndex)) {
                MarkerPoint markerPoint = (MarkerPoint) markers.get(selectedIndex);
                axisPaint.setColor(Color.RED);
                x = markerPoint.position.x;
                y = markerPoint.position.y;
                touchX = x;
                touchY = y;
                float radius = 6f;
                canvas.drawCircle(x, y, radius, axisPaint);
                //绘制垂直线
                axisPaint.setStrokeWidth(2);
                canvas.drawLine(x, y, x, plotHeight + paddingBottom, axisPaint);
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {

        // touchX is stored before the bounds checks. An out-of-range x therefore still steers
        // where the next draw places the tooltip, before touchX snaps back to the marker.
        touchX = event.getX();
        // Any touch outside the view's height or the plot's horizontal range ends touching and
        // selection, and the event is still consumed.
        if (event.getY() < 0 || event.getY() > getHeight()) {
            touching = false;
            selectable = false;
            invalidate();
            return true;
        }

        if (touchX < paddingLeft) {
            touching = false;
            invalidate();
            selectable = false;
            return true;
        } else if (touchX > viewWidth - paddingLeft) {
            touching = false;
            selectable = false;
            invalidate();
            return true;
        }
        // Down and move start or continue a selection, and up ends it. Other actions, such as
        // cancel, leave both flags unchanged but still trigger a redraw.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                selectable = true;
                break;

            case MotionEvent.ACTION_MOVE:
                touching = true;
                selectable = true;
                break;

            case MotionEvent.ACTION_UP:
                touching = false;
                selectable = false;
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Screen position of one plotted point together with the sample it came from. onDraw uses
     * these for the nearest-point search and the tooltip text.
     */
    public static final class MarkerPoint {
        public PointF position;
        public DataPoint sample;
    }
}
