/*
 * Draws a horizontal battery icon: a stroked rounded body, a small filled terminal at the right
 * edge, and a filled bar whose width follows the charge level. onMeasure lays out all three
 * rectangles from the measured size and stores the full bar width. onDraw only stretches the bar's
 * right edge, so a measure pass must run before drawing produces a sized bar. setBattery clamps
 * the level to 1–100 and requests a redraw.
 */
package com.draronex.appcore.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BatteryView extends View {

    public RectF bounds;//电池容器的绘制范围
    public RectF terminal;//电池头部的绘制范围
    public RectF levelRect;//电池电量的绘制范围
    public Paint outlinePaint;
    public Paint fillPaint;
    public Paint levelPaint;
    public int battery = 1;//电池电量，1-100
    public float innerWidth;//电池内容的宽度

    public BatteryView(Context context) {
        this(context, null);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 边框画笔
        outlinePaint = new Paint();
        outlinePaint.setColor(Color.parseColor("#0770EB"));
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(1);
        // 头部画笔
        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#0770EB"));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        // 内容画笔
        levelPaint = new Paint();
        levelPaint.setAntiAlias(true);
        levelPaint.setColor(Color.parseColor("#0770EB"));
        levelPaint.setStyle(Paint.Style.FILL);
        // 初始化图形位置
        bounds = new RectF();
        // The 1px inset on the left and top matches the 1px stroke width, so the outline's stroke
        // stays inside the view.
        bounds.left = 1;
        bounds.top = 1;
        terminal = new RectF();
        levelRect = new RectF();
    }

    /**
     * 获取电量
     *
     * @return 电量
     */
    public int getBattery() {
        return battery;
    }

    /**
     * 设置电量
     *
     * @param battery 电量
     */
    public void setBattery(int battery) {
        // Out-of-range values are clamped rather than rejected: 150 becomes 100, and 0 or -5
        // becomes 1. The bar therefore never vanishes or overflows the body.
        if (battery > 100) {
            battery = 100;
        } else if (battery < 1) {
            battery = 1;
        }
        this.battery = battery;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Dividing by 100f makes the ratio a float; with integer division every level below 100
        // would give 0. Example: innerWidth 32, left 3 and battery 50 give right = 3 + 0.5 * 32 =
        // 19.
        levelRect.right = levelRect.left + battery / 100f * innerWidth;

        // 画出电池容器
        canvas.drawRoundRect(bounds, 3, 3, outlinePaint);
        // 画出电池头部
        canvas.drawRoundRect(terminal, 1, 1, fillPaint);
        // 画出电池内容（电量）
        canvas.drawRoundRect(levelRect, 3, 3, levelPaint);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // 容器的范围(右侧预留头部的位置，头部画到view的最右边)
        bounds.right = width - 1 - 2;
        bounds.bottom = height - 1;
        // 头部的范围
        terminal.left = bounds.right;
        // The terminal is 4px tall and centred vertically: height 20 gives top 8 and bottom 12.
        terminal.top = height / 2f - 2;
        terminal.right = width;
        terminal.bottom = height / 2f + 2;

        // 内容的范围
        levelRect.left = bounds.left + 2;
        levelRect.top = bounds.top + 2;
        levelRect.bottom = bounds.bottom - 2;
        // 整个内容的宽度
        innerWidth = bounds.right - 2 - levelRect.left;

        setMeasuredDimension(width, height);
    }
}
