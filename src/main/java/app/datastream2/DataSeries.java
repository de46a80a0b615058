/*
 * Keeps the time-stamped float readings of one plotted line, with fields for range, scale, color
 * and offset. addPoint appends finite readings stamped with the current time. computeMax and
 * computeMin fold the points into the stored maxValue and minValue. Those values persist between
 * calls, so once seeded the maximum never falls and the minimum never rises.
 */
package app.datastream2;

import android.graphics.Color;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * <pre>
 * desp : 时间 - 数据序列
 * </pre>
 */
public final class DataSeries {
    /**
     * 时间-数据点的集合
     */
    public ArrayList<DataPoint> points = new ArrayList<>();
    public int seriesId;
    /**
     * 当前最小值
     */
    public float minValue;
    /**
     * 当前最大值
     */
    public float maxValue;
    /**
     * 放大
     */
    public float scale;
    /**
     * 范围已经设置
     */
    public boolean rangeComputed;
    /**
     * 自动缩放
     */
    public boolean autoScale;
    /**
     * 线条颜色
     */
    public int lineColor = Color.parseColor("#0000C0");
    public float offsetY;

    public final void addPoint(float value) {
        // NaN and infinite readings are dropped silently.
        if (!Float.isInfinite(value) && !Float.isNaN(value)) {
            long timestamp = System.currentTimeMillis();
            DataPoint dataPoint = new DataPoint();
            dataPoint.value = value;
            dataPoint.time = timestamp;
            points.add(dataPoint);
        }
    }

    /**
     * 计算最大值
     */
    public final float computeMax() {
        // Only the first computation seeds the maximum from the first point; later calls start
        // from the stored value.
        if (!rangeComputed && points.size() > 0) {
            maxValue = points.get(0).value;
        }
        /*最大值*/
        float last = points.size() > 0 ? points.get(0).value : 0;
        for (DataPoint p : points) {
            if (p.value > maxValue) {
                maxValue = p.value;
            }
            if (last < p.value) {
                last = p.value;
            }
        }
        // Small maxima are rounded up to 1, 5 or 10, so 3.2 becomes 5 and 0 becomes 1. With no
        // points and no earlier value, the result is 1.
        if (maxValue >= 0 && maxValue <= 1) {
            maxValue = 1;
        } else if (maxValue > 1 && maxValue <= 5) {
            maxValue = 5;
        } else if (maxValue > 5 && maxValue <= 10) {
            maxValue = 10;
        }
        rangeComputed = true;

        BigDecimal max = new BigDecimal(maxValue);
        BigDecimal lastD = new BigDecimal(last);
        BigDecimal zero = new BigDecimal(0);
        // For example, if every point is -3 the maximum is -3 and equals the largest point, so 5
        // is added and the result is 2.
        if ((max.compareTo(zero) < 0 && max.compareTo(zero) < 0) && lastD.equals(max)) {
            maxValue = maxValue + 5;
        }
        return maxValue;
    }


    /**
     * 计算最小值
     */
    public final float computeMin() {
        // minValue starts at 0 unless set, so with only positive points the result stays 0.
        for (DataPoint p : points) {
            if (p.value < minValue) {
                minValue = p.value;
            }
        }
        return minValue;
    }
}
