/*
 * Draws several data series as scrolling line charts that share one horizontal time axis, with one
 * vertical value axis per series. onDraw runs three passes in order: an axis pass that draws each
 * series' axis and six value labels, a pass that draws time labels from timeTicks along the
 * bottom, and a pass that draws each series' points as a path whose x grows with elapsed
 * milliseconds. The axis pass leaves curveX, firstLineX, topY, axisBottom, yMax and yMin holding
 * values from the last axis drawn, and the later passes read them. start() seeds timeTicks and
 * posts this Runnable on a Handler. Each run() slides the tick window, drops expired points,
 * invalidates and reposts itself until stop() removes the callbacks and clears all data.
 */
package com.draronex.appcore.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.datastream2.DataPoint;
import app.datastream2.DataSeries;
import app.datastream2.RangeUtils;
import app.datastream2.Sample;

import com.draronex.diagnostic.common.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;

public class CombineLineView extends View implements Runnable {
    /**
     * Only the length of this array is used, to size lastYs with one slot per series index; line
     * colours come from each DataSeries.
     */
    public static final int[] COLORS = new int[]{
            Color.parseColor("#FF0000"),
            Color.parseColor("#D84591"),
            Color.parseColor("#FFA527"),
            Color.parseColor("#CDCD00"),
            Color.parseColor("#00C832"),
            Color.parseColor("#128AC6"),
            Color.parseColor("#9D00FF"),
            Color.parseColor("#FF24F0")
    };
    public Paint paint;
    public int layoutWidth;
    /**
     * Set in onLayout to four fifths of the view height; the axis, ticks and curves all scale
     * against it.
     */
    public int plotHeight;
    public float columnWidth;
    public float topPadding;
    /**
     * curveX, topY, firstLineX and axisBottom are overwritten on every axis iteration, so after
     * the loop they describe the last series' axis.
     */
    public float curveX;
    public float topY;
    public boolean paused;
    public int bottomOffset;
    public float tickLength;
    public float firstLineX;
    public float axisBottom;
    /**
     * Odd-indexed series shift their axis right by this amount instead of by columnWidth, giving
     * paired axes close together.
     */
    public float alternateOffset;
    public AxisSide showModel;
    public int zoomX;
    public int zoomY;
    public int tickCount;
    /**
     * Visible span in seconds at zoomScale 1; run() and the x scale multiply it by zoomScale.
     */
    public int windowSeconds;
    public int measuredWidth;
    public int measuredHeight;
    public float textSize;
    public int zoomXBase;
    /**
     * Cycles 1, 2, 3 in cycleZoom; it stretches the time window and the spacing between ticks.
     */
    public int zoomScale;
    public ArrayList<DataSeries> lineList = new ArrayList<>();
    /**
     * Each Sample holds a tick number in value and its wall-clock time in milliseconds in time.
     */
    public ArrayList<Sample> timeTicks = new ArrayList<>();
    public Handler handler = null;
    public long lastTime;
    public boolean running;
    public Path path = new Path();
    /**
     * Per series, the pixel y of its first point in the previous frame; 0 means no earlier value.
     */
    public float[] lastYs = new float[8];
    /**
     * Axis bounds of the last axis drawn, read by the dashed autoScale lines of every series.
     */
    public float yMax = 0F;
    public float yMin = 0F;

    public void setMaxValue(float maxValue) {
        // Digit count of the integer part, ignoring sign: 123.7 gives 3, -0.5 gives 1.
        int digits = String.valueOf(Math.abs((int) maxValue)).length();
        RangeUtils.boundForDigits(digits);
        RangeUtils.boundForDigits(digits);
    }

    public void setMinValue(float minValue) {
        int digits = String.valueOf(Math.abs((int) minValue)).length();
        int signum = minValue > 0 ? 1 : (minValue == 0 ? 0 : -1);
        RangeUtils.boundForDigits(digits);
        RangeUtils.boundForDigits(digits);
    }

    public ArrayList<DataSeries> getListXLine() {
        return lineList;
    }

    public void setShowModel(AxisSide showModel) {
        this.showModel = showModel;
    }

    public AxisSide getShowModel() {
        return showModel;
    }

    public int getZoomX() {
        return zoomX;
    }

    public void setZoomX(int zoomX) {
        this.zoomX = zoomX;
    }

    public int getZoomY() {
        return zoomY;
    }

    public void setZoomY(int zoomY) {
        this.zoomY = zoomY;
    }

    public int getXcount() {
        return tickCount;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public int getMaxScale() {
        return tickCount;
    }

    public void setMaxScaleX(int maxValueX) {
        this.tickCount = maxValueX;
    }

    public int getZoomXNumber() {
        return zoomScale;
    }

    public void setmListXLine(ArrayList<DataSeries> lineList) {
        // Keeps the caller's list itself, so later changes to that list show on the next redraw.
        this.lineList = lineList;
        invalidate();
    }

    public void setmListXLine(DataSeries lineInfo) {
        lineList.add(lineInfo);
        invalidate();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the spec sizes whatever the mode, so under wrap_content the view fills the
        // parent's limit.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        this.measuredWidth = widthSize;
        this.measuredHeight = heightSize;
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutWidth = getWidth();
        // For a 500 px tall view, bottomOffset is 100 and plotHeight is 400.
        bottomOffset = getHeight() / 5;
        plotHeight = getHeight() - getHeight() / 5;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        DataSeries currentLine;
        // Every axis starts topPadding below the view's top edge.
        float xAxisY = topPadding;
        paint.setStyle(Paint.Style.FILL);
        // Draw the vertical grid (y-axes)
        float yPreviousValue = columnWidth;
        for (int i = 0; i < lineList.size(); i++) {
            currentLine = lineList.get(i);
            paint.setColor(currentLine.lineColor);
            // With columnWidth 75 and alternateOffset 8, axes land at x 75, 83, 158, 166 for
            // series 0 to 3.
            float offset = (i % 2 == 0) ? (i == 0 ? 0 : columnWidth) : alternateOffset;
            float xPos = yPreviousValue + offset;
            canvas.drawLine(xPos, xAxisY, xPos, xAxisY + plotHeight, paint);
            yPreviousValue = xPos;
            curveX = xPos;
            topY = xAxisY;
            firstLineX = xPos;
            axisBottom = xAxisY + plotHeight;

            float maxValue = currentLine.computeMax();
            float minValue = currentLine.computeMin();
            float step = calcUnit(maxValue, minValue);
            float maxCeil = RangeUtils.ceilToFive(maxValue);
            // At zoomY 1 the top stays at the ceiled maximum; each further zoom step lowers it by
            // one unit, and the sign flip keeps that shift in the right direction for a negative
            // top.
            float yMaxAxis = maxCeil - (step * (maxCeil < 0 ? -1 : 1)) * (zoomY - 1);
            float yMinAxis = RangeUtils.floorToFive(minValue);
            yMax = yMaxAxis;
            yMin = yMinAxis;
            // The span is measured from yMinAxis, or from 0 when yMinAxis is positive, up to the
            // top. The steps that follow give one fifth of it rounded to two decimals: 12.34
            // becomes 1234, 1234 / 5 = 246.8 rounds to 247, giving 2.47.
            float totalRange = yMaxAxis - (yMinAxis > 0 ? 0 : yMinAxis);
            totalRange = Math.round(totalRange * 100) / 100f;
            totalRange *= 100;
            totalRange = Math.round(totalRange / 5);
            totalRange = totalRange / 100;
            // Pixel gap between the six ticks; a plotHeight of 400 gives 80.
            float stepStep = plotHeight * 1F / (5f * 1F);

            // Tops at or above 10000 get labels with no decimals; smaller ones get two.
            int prec = (NumberUtils.toBigDecimal(yMaxAxis).intValue() >= 10000) ? 0 : 2;
            BigDecimal bigDecimalStep = NumberUtils.toBigDecimal(totalRange);
            // Only LEFT draws ticks and labels; any other value leaves just the bare axis line.
            if (showModel == AxisSide.LEFT) {
                for (int j = 0; j <= 5; j++) {
                    paint.setColor(currentLine.lineColor);
                    float startY = xAxisY + stepStep * j;
                    canvas.drawLine(0 + xPos, startY, -tickLength + xPos, startY, paint);
                    paint.setColor(currentLine.lineColor);
                    paint.setStrokeWidth(0.5f);
                    BigDecimal bigDecimal = NumberUtils.toBigDecimal(yMaxAxis);
                    String yValue = bigDecimal.setScale(prec, RoundingMode.HALF_UP).toString();
                    float oneXTextPx = paint.measureText(yValue);
                    // Labels run from the top down, each one label step below the last, so the
                    // sixth lands near the axis bottom.
                    yMaxAxis = bigDecimal.subtract(bigDecimalStep).floatValue();
                    // With one series labels are centred on their ticks. Otherwise even series sit
                    // half a text height below the tick, and their bottom label half a height
                    // above it. Odd series move a further alternateOffset left and lower so the
                    // two columns of labels do not overlap.
                    if (lineList.size() == 1) {
                        canvas.drawText(yValue, xPos - tickLength - oneXTextPx, startY + textSize / 3, paint);
                    } else {
                        if (i % 2 == 0) {
                            canvas.drawText(yValue, xPos - tickLength - oneXTextPx, startY + (j == 5 ? -textSize : textSize) / 2, paint);
                        } else {
                            canvas.drawText(yValue, xPos - tickLength - oneXTextPx - alternateOffset, startY + (j == 5 ? textSize : textSize * 3) / 2, paint);
                        }
                    }
                }
            }
        }

        paint.setColor(Color.parseColor("#8E8E8E"));
        // The grey baseline is drawn before the empty check, so it shows even with no data; with
        // no series firstLineX is still 0.
        canvas.drawLine(firstLineX, xAxisY + measuredHeight - bottomOffset, measuredWidth, xAxisY + measuredHeight - bottomOffset, paint);

        // The time labels and curves need both ticks and series.
        if (timeTicks.size() == 0 || lineList.size() == 0) {
            return;
        }

        paint.setColor(Color.parseColor("#8E8E8E"));
        float startX = firstLineX;
        float bottomY = axisBottom;
        // Width from the last axis to the right edge split into tickCount gaps: (1075 - 75) / 10 =
        // 100 px.
        float spacingX = (measuredWidth * 1F - startX) / tickCount * 1F;
        paint.setColor(Color.parseColor("#A9A9A9"));
        paint.setStrokeWidth(0.5f);
        // timeTicks must hold at least tickCount entries here. Label i is right-aligned at
        // firstLineX + i * spacingX and shows the tick number times zoomScale as a time.
        for (int i = 0; i < tickCount; i++) {
            startX += spacingX;
            String value = formatTime(timeTicks.get(i).value * zoomScale);
            float oneXTextPX = paint.measureText(value);
            canvas.drawText(value, startX - spacingX - oneXTextPX / 1, xAxisY + bottomY, paint);
        }
        startX += spacingX;
        // The closing label is one past the last tick, right-aligned at the view's right edge.
        String endStr = formatTime((timeTicks.get(timeTicks.size() - 1).value + 1) * zoomScale);
        float endTextPx = paint.measureText(endStr);
        canvas.drawText(endStr, startX - spacingX - endTextPx / 1, xAxisY + bottomY, paint);

        // Pixels per millisecond: 1000 px over a 10 s window at zoomScale 1 gives 0.1.
        float xStep = (layoutWidth * 1F - curveX) / (windowSeconds * 1000 * zoomScale * 1F);

        for (int i = 0; i < lineList.size(); i++) {
            currentLine = lineList.get(i);
            if (currentLine.points == null || currentLine.points.size() == 0) {
                continue;
            }
            paint.setColor(currentLine.lineColor);
            float maxValue = currentLine.computeMax();
            float minValue = currentLine.computeMin();
            float step = calcUnit(maxValue, minValue);
            float maxCeil = RangeUtils.ceilToFive(maxValue);
            float yMaxAxis = maxCeil - (step * (maxCeil < 0 ? -1 : 1)) * (zoomY - 1);
            float yMinAxis = RangeUtils.floorToFive(minValue);
            float totalRange = yMaxAxis - (yMinAxis > 0 ? 0 : yMinAxis);
            // Unlike the axis pass, this fifth of the span is not rounded, so curves use the exact
            // scale.
            totalRange = totalRange / 5;
            float stepStep = plotHeight * 1F / (5f * 1F);
            float pointX = curveX;

            paint.setColor(currentLine.lineColor);
            paint.setStrokeWidth(1.5f);

            float startY = axisBottom;
            // The path starts from where the previous frame's first point was, so the line's
            // leftmost point follows the old height.
            if (lastYs[i] != 0) {
                startY = lastYs[i];
            }
            if (currentLine.points == null || currentLine.points.size() == 0) {
                continue;
            }
            // Pixels per value unit: an 80 px tick gap over a 9.4 unit step is about 8.51 px.
            float resTemp = stepStep / totalRange * 1F;
            // Starting from the first point's time makes its x step 0, so it sits on curveX.
            lastTime = currentLine.points.get(0).time;
            // autoScale series get dashed red lines at offsetY and at scale, from columnWidth to
            // the right edge. They are shown only if within yMax and yMin, which belong to the
            // last axis drawn, not necessarily this series.
            if (currentLine.autoScale) {
                Paint mAdsorbPaint = new Paint();
                mAdsorbPaint.setColor(Color.RED);
                mAdsorbPaint.setStyle(Paint.Style.STROKE);
                mAdsorbPaint.setStrokeWidth(2f);
                mAdsorbPaint.setPathEffect(new DashPathEffect(new float[]{5, 3}, 0));
                Path mAdsorbLine = new Path();
                float offsetDistance = currentLine.offsetY - (yMinAxis > 0 ? 0 : yMinAxis);
                float offsetLineY = axisBottom - offsetDistance * resTemp;
                if (currentLine.offsetY <= yMax) {
                    mAdsorbLine.moveTo(columnWidth, offsetLineY);
                    mAdsorbLine.lineTo(measuredWidth, offsetLineY);
                    canvas.drawPath(mAdsorbLine, mAdsorbPaint);
                    mAdsorbLine.reset();
                }
                if (currentLine.scale >= yMin) {
                    float scaleLineY = axisBottom - (currentLine.scale - (yMinAxis > 0 ? 0 : yMinAxis)) * resTemp;
                    mAdsorbLine.moveTo(columnWidth, scaleLineY);
                    mAdsorbLine.lineTo(measuredWidth, scaleLineY);
                    canvas.drawPath(mAdsorbLine, mAdsorbPaint);
                }
            }
            path.reset();
            // firstLineX equals curveX here, so the first segment is vertical, from the old height
            // to the first point.
            path.moveTo(firstLineX, startY);
            for (int j = 0; j < currentLine.points.size(); j++) {
                float cursorY = currentLine.points.get(j).value;
                long timeCur = currentLine.points.get(j).time;
                // Values are measured up from the bottom of the axis, which is yMinAxis or 0 when
                // yMinAxis is positive.
                float distance = cursorY - (yMinAxis > 0 ? 0 : yMinAxis);
                long timestep = timeCur - lastTime;
                // With axisBottom 415, yMinAxis -10, value 20 and resTemp 8: distance 30, so y =
                // 415 - 240 = 175.
                float pointY = axisBottom - distance * resTemp;
                pointX += xStep * timestep;//多少个毫秒转化成距离
                lastTime = timeCur;
                // Values above the top are pinned to it; values below the bottom are not pinned.
                if (pointY < topY) {
                    pointY = topY;
                }
                path.lineTo(pointX, pointY);
                if (j == 0) {
                    lastYs[i] = pointY;
                }
            }
            // Text above was drawn with FILL; the next frame sets FILL again at its start.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
        }
    }

    public enum AxisSide {
        LEFT,
        RIGHT
    }

    public CombineLineView(Context context) {
        this(context, null);
    }

    public CombineLineView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The no-argument Handler binds to the looper of the thread building the view, so run()
     * executes there.
     */
    public CombineLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.columnWidth = 75;
        this.topPadding = 15;
        this.alternateOffset = 8f;
        this.textSize = 12f;
        this.showModel = AxisSide.LEFT;
        this.tickCount = 10;
        this.lineList = new ArrayList<>();
        this.timeTicks = new ArrayList<>();
        // Sized to match COLORS, one remembered start height per series index.
        this.lastYs = new float[COLORS.length];
        this.bottomOffset = 0;
        this.tickLength = 5;
        this.zoomX = 10;
        this.zoomY = 1;
        this.windowSeconds = 10;
        this.zoomScale = 1;
        this.zoomXBase = 1;
        new Rect();
        new Rect();
        this.handler = new Handler();
        this.running = false;
    }

    /**
     * zoomScale steps 1, 2, 3 and back to 1, with zoomX going 10, 12, 14 from the default.
     * Existing ticks keep their spacing; new ones from run() use the new scale.
     */
    public final void cycleZoom() {
        if (zoomScale >= 3) {
            setZoomX(10);
            zoomScale = 1;
        } else {
            setZoomX(getZoomX() + 2);
            zoomScale += 1;
        }
    }

    /**
     * An invisible view is stopped and its data cleared rather than paused.
     */
    public final void setPaused(boolean yes) {
        if (getVisibility() != VISIBLE) {
            stop();
            return;
        }
        paused = yes;
    }


    /**
     * Clears all series and ticks and seeds tickCount ticks numbered from 0, spaced zoomScale
     * seconds apart from now. Pending callbacks are not removed here; stop() does that first.
     * zoomX is set to 1 here, while resetZoom sets it to 10.
     */
    public final void resetData() {
        long timestamp;
        zoomY = 1;
        zoomX = 1;
        lineList.clear();
        timeTicks.clear();
        running = false;
        timestamp = System.currentTimeMillis();
        lastTime = timestamp;
        int ticksCount = 0;
        for (int i = 0; i < tickCount; i++) {
            Sample item = Sample.create(timestamp, ticksCount);
            timeTicks.add(item);
            ticksCount++;
            timestamp += getZoomXNumber() * 1000;
        }
    }

    /**
     * Fifth of the span from the bottom, or from 0 when the floored min is positive, to the ceiled
     * max taken as a magnitude: a top of 50 and bottom of -10 give 12.
     */
    public final float calcUnit(float max, float min) {
        max = RangeUtils.ceilToFive(max);
        min = RangeUtils.floorToFive(min);
        max = Math.abs(max);
        min = Math.abs((min > 0 ? 0 : min));
        return (max + min) / 5;
    }

    public final void resetZoom() {
        zoomScale = 1;
        zoomXBase = 1;
        setZoomY(1);
        setZoomX(10);
    }

    /**
     * 获取默认倍线
     */
    public int getDefaultZoomX() {
        return 10;
    }

    /**
     * Repeated calls while running are ignored. Unlike resetData, series stay in place and only
     * ticks are reseeded. The first run() follows after 100 ms.
     */
    public final void start() {
        if (this.running) {
            return;
        }
        this.running = true;
        timeTicks.clear();

        long currentTime = System.currentTimeMillis();
        lastTime = currentTime;
        int ticksCount = 0;
        for (int i = 0; i < tickCount; i++) {
            Sample item = Sample.create(currentTime, ticksCount);
            timeTicks.add(item);
            ticksCount++;
            currentTime = (currentTime + 1 * 1000 * getZoomXNumber());
        }
        this.handler.postDelayed(this, 100);
    }

    public final void stop() {
        // Passing null drops every pending post, so no queued run() fires after this.
        this.handler.removeCallbacksAndMessages(null);
        running = false;
        resetData();
    }

    @Override
    public final void run() {
        // While paused, nothing slides or redraws. Afterwards at most one tick slides per call, so
        // a long pause is caught up over later calls.
        if (paused) {
            handler.postDelayed(this, 50);
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Once the oldest tick is older than (windowSeconds - 1) * zoomScale seconds, it is
        // dropped and a new tick is added. The new tick is numbered one past the last tick and
        // timed zoomScale seconds after it. Example: 9000 ms at zoomScale 1.
        if (currentTime - timeTicks.get(0).time > (windowSeconds - 1) * zoomScale * 1000) {
            timeTicks.remove(0);
            currentTime = System.currentTimeMillis();
            int tickValue = 1;
            // With tickCount 1 the list is empty after removal, so the new tick gets number 1 at
            // the current time.
            if (timeTicks.size() > 0) {
                tickValue = timeTicks.get(timeTicks.size() - 1).value + 1;
                currentTime = (timeTicks.get(timeTicks.size() - 1).time + 1000L * zoomScale);//add zoomScale seconds
            }
            Sample item = Sample.create(currentTime, tickValue);
            timeTicks.add(item);
        }

        for (int i = 0; i < lineList.size(); i++) {
            DataSeries line = lineList.get(i);
            // Points are removed only from the front, stopping at the first one within the window
            // plus 100 ms. This relies on each series keeping its points in time order.
            long windowMillis = (long) (windowSeconds * zoomScale) * 1000;
            Iterator<DataPoint> iterator = line.points.iterator();
            long now = System.currentTimeMillis();
            while (iterator.hasNext() && (now - iterator.next().time > windowMillis + 100)) {
                iterator.remove();
            }
        }
        invalidate();
        // Reposting every 10 ms redraws about a hundred times a second while running.
        handler.postDelayed(this, 10);
    }

    /**
     * 3725 gives 01:02:05 and 65 gives 01:05; hours appear only when non-zero.
     */
    public final String formatTime(int seconds) {
        int hours = seconds / 60 / 60;
        int min = seconds / 60 % 60;
        int second = seconds % 60;
        String value = "";
        if (hours > 0) {
            value += hours > 9 ? hours : ("0" + hours);
            value += ":";
        }
        value += min > 9 ? min : ("0" + min);
        value += ":";
        value += second > 9 ? second : ("0" + second);
        return value;
    }

    /**
     * Matches on seriesId, not list position. Returns null for an empty list or no match.
     */
    public final DataSeries findLineById(int lineIndex) {
        if (lineList == null || lineList.size() == 0) {
            return null;
        }
        for (int i = 0; i < lineList.size(); i++) {
            if (lineList.get(i).seriesId == lineIndex) {
                return lineList.get(i);
            }
        }
        return null;
    }
}
