/*
 * Draws a speedometer-style gauge: major and minor ticks around a circular arc, a two-colour
 * gradient band along it, and a needle pointing at the current velocity, with its base covered by
 * a white disc. onMeasure must run first. It derives padding, radius, centre, the band rectangle
 * and the needle length from the measured width, and sets the height to just enclose the arc's
 * lower ends. onDraw places ticks by rotating the canvas about the centre and places the needle
 * with pointOnArc. Angles run clockwise from the positive x axis with y pointing down.
 */
package com.draronex.appcore.recyclerview.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Field initialisers run top to bottom, so strokeWidth is set before tickStart adds it. dpToPx
 * already works there because it reads system display metrics rather than the view's context.
 */
public class DashboardView extends View {
    /**
     * 起始的角度
     */
    public int startAngle = 150;
    /**
     * 扫过的角度
     */
    public int sweepAngle = 240;
    /**
     * 最小值
     */
    public int min = 0;
    /**
     * 最大值
     */
    public int max = 180;
    /**
     * max-min 分为多少区间段
     */
    public int sectionCount = 4;
    /**
     * 每个区间段的细分刻度数
     */
    public int minorTickCount = 20;
    /**
     * 速度值
     */
    public float velocity = 0;
    /**
     * 刻度线的宽度
     */
    public int strokeWidth = dpToPx(3);
    /**
     * 主刻度线长度
     */
    public int tickStart = dpToPx(8) + strokeWidth;
    /**
     * 圆弧半径
     */
    public int radius;
    /**
     * 圆心x坐标
     */
    public float centerX;
    /**
     * 圆心y坐标
     */
    public float centerY;
    /**
     * One Paint is shared by every drawing step in onDraw. Each step sets the style, width, colour
     * and cap it needs, and the gradient shader is cleared after the band. A new step must set its
     * own properties rather than rely on the previous step.
     */
    public Paint paint;
    /**
     * 圆弧边距
     */
    public int padding;
    /**
     * 圆弧的绘制范围
     */
    public RectF bounds;
    /**
     * 刻度值的文字高度
     */
    public Rect textBounds;
    /**
     * 刻度值文字刻度范围的rect
     */
    public RectF arcRect;
    /**
     * 由起始角度到终点角度的颜色渐变
     */
    public int[] gradientColors;
    /**
     * 速度头部距离中心的半径
     */
    public int needleRadius;
    /**
     * 刻度值的文本
     */
    public String[] labels;

    public DashboardView(Context context) {
        this(context, null);
    }

    public DashboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DashboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        dpToPx(4);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);

        bounds = new RectF();
        arcRect = new RectF();
        textBounds = new Rect();

        // Labels are built once here from the current min, max and sectionCount using integer
        // division. The defaults 0..180 in 4 sections step by 45, giving 0, 45, 90, 135 and 180.
        labels = new String[sectionCount + 1];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(((max - min) / sectionCount) * i + min);
        }

        // These two colours are spread by onDraw from the start of the arc to its end.
        gradientColors = new int[]{Color.parseColor("#0054E6"), Color.parseColor("#FF2F2F")};
    }

    /**
     * 获取最小值
     *
     * @return 最小值
     */
    public int getMin() {
        return min;
    }

    /**
     * 设置最小值
     *
     * @param min 最小值
     */
    public void setMin(int min) {
        this.min = min;
    }

    /**
     * 获取最大值
     *
     * @return 最大值
     */
    public int getMax() {
        return max;
    }

    /**
     * 设置最大值
     *
     * @param max 最大值
     */
    public void setMax(int max) {
        this.max = max;
    }

    /**
     * dp转成px
     *
     * @param dp dp值
     * @return px值
     */
    public final int dpToPx(int dp) {
        // Converts dp to pixels with the system display metrics, not the view's own resources, and
        // the int cast truncates: 3dp at density 2.75 is 8.25 and becomes 8.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * 获取速度
     *
     * @return 速度
     */
    public float getVelocity() {
        return velocity;
    }

    /**
     * 设置速度
     *
     * @param velocity 速度
     */
    public void setVelocity(float velocity) {
        // An unchanged value skips the redraw. Values outside min..max are ignored rather than
        // clamped, which leaves the needle where it was.
        if (this.velocity == velocity) {
            return;
        }
        if (velocity < min || velocity > max) {
            return;
        }
        this.velocity = velocity;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.parseColor("#1C0054E6"));
        // 刻度线颜色
        paint.setColor(Color.parseColor("#666666"));
        // Subtracting 180 lets the next lines write the start point as centre minus radius times
        // these terms. With startAngle 150 this is cos(-30°) ≈ 0.866 and sin(-30°) = -0.5, which
        // puts the point lower left of centre.
        double cosValue = Math.cos(Math.toRadians(startAngle - 180));
        double sinValue = Math.sin(Math.toRadians(startAngle - 180));

        // Outer end of the start tick, on the circle centred at padding + strokeWidth + radius in
        // both axes. The stop point lies tickStart closer to that centre, so major ticks point
        // inward.
        float startX = (float) (padding + strokeWidth + radius * (1 - cosValue));
        float startY = (float) (padding + strokeWidth + radius * (1 - sinValue));
        float stopX = (float) (padding + strokeWidth + radius - (radius - tickStart) * cosValue);
        float stopY = (float) (padding + strokeWidth + radius - (radius - tickStart) * sinValue);
        // Rotations accumulate on the canvas, so save and restore confine them to the tick
        // drawing.
        canvas.save();
        // 绘制起始角度的主刻度线
        canvas.drawLine(startX, startY, stopX, stopY, paint);
        // Drawing one tick and then rotating sectionCount times gives sectionCount + 1 major
        // ticks, both ends included. With defaults the step is 240/4 = 60°, giving ticks at 150,
        // 210, 270, 330 and 390 degrees.
        float perAngle = 1f * sweepAngle / sectionCount; // 每个主刻度线间隔的角度
        for (int i = 0; i < sectionCount; i++) {
            // 绘制其余角度的主刻度线
            canvas.rotate(perAngle, centerX, centerY);
            canvas.drawLine(startX, startY, stopX, stopY, paint);
        }
        canvas.restore();

        canvas.save();
        paint.setStrokeWidth(strokeWidth / 2f);
        // 计算细分刻度线的终点
        stopX = (float) (padding + strokeWidth + radius - (radius - tickStart * 2 / 3f) * cosValue);
        stopY = (float) (padding + strokeWidth + radius - (radius - tickStart * 2 / 3f) * sinValue);
        // 绘制起始角度的细分刻度线
        canvas.drawLine(startX, startY, stopX, stopY, paint);
        // 绘制其余角度的细分刻度线
        perAngle = 1f * sweepAngle / (sectionCount * minorTickCount);
        // Every minorTickCount-th step lands on a major tick and is skipped. The loop stops before
        // 80, the step where the last major tick already sits.
        for (int i = 1; i < sectionCount * minorTickCount; i++) {
            canvas.rotate(perAngle, centerX, centerY);
            if (i % minorTickCount != 0) {
                canvas.drawLine(startX, startY, stopX, stopY, paint);
            }
        }
        canvas.restore();

        // 绘制仪表盘彩色部分
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dpToPx(20));
        // Gradient stops at 0 and sweepAngle/360 (240/360 ≈ 0.667) stretch the two colours over
        // the swept part of the circle only; past that point the end colour holds.
        Shader shader = new SweepGradient(centerX, centerY, gradientColors, new float[]{0, 1f * sweepAngle / 360});
        Matrix matrix = new Matrix();
        // SweepGradient starts at 0°, so this matrix turns it to begin at startAngle - 3, just
        // ahead of the band's start.
        matrix.setRotate(startAngle - 3, centerX, centerY);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // The band is trimmed by 5° at each end and drawn inside arcRect with a 20dp round-capped
        // stroke. With defaults it runs from 155° through 385°.
        canvas.drawArc(arcRect, startAngle + 5, sweepAngle - 10, false, paint);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        // Clearing the shader keeps the later solid-colour drawing from picking up the gradient.
        paint.setShader(null);

        // 绘制速度指针
        float stopAngle = sweepAngle * (velocity - min) / (max - min) + startAngle;
        // 绘制边框
        float[] location = pointOnArc(needleRadius, stopAngle);
        paint.setStrokeWidth(dpToPx(4));
        paint.setColor(Color.parseColor("#FFFFFF"));
        canvas.drawLine(location[0], location[1], centerX, centerY, paint);
        // 绘制中心
        location = pointOnArc(needleRadius - dpToPx(30), stopAngle);
        paint.setStrokeWidth(dpToPx(12));
        paint.setColor(Color.parseColor("#FFFFFF"));
        canvas.drawLine(location[0], location[1], centerX, centerY, paint);
        paint.setStrokeWidth(dpToPx(8));
        paint.setColor(Color.parseColor("#0770EB"));
        canvas.drawLine(location[0], location[1], centerX, centerY, paint);
        paint.setStrokeWidth(dpToPx(2));
        paint.setColor(Color.parseColor("#0770EB"));
        location = pointOnArc(needleRadius, stopAngle);
        canvas.drawLine(location[0], location[1], centerX, centerY, paint);
        // 绘制圆点
        paint.setColor(Color.parseColor("#1C00244F"));
        // The 62dp and 60dp discs are drawn last so they cover the base of the needle around the
        // centre.
        canvas.drawCircle(centerX, centerY, dpToPx(62), paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(centerX, centerY, dpToPx(60), paint);
    }

    /**
     * 获取圆上任意角度的点坐标
     *
     * @param radius     半径
     * @param tickDegree 角度
     * @return 点坐标 0为x坐标，1为y坐标
     */
    public final float[] pointOnArc(int radius, float tickDegree) {
        // Each branch folds the angle into a first-quadrant value and applies signs by quadrant.
        // For any angle, the result equals (centerX + r·cos θ, centerY + r·sin θ) in y-down
        // coordinates. That includes angles above 360: 390 falls into the last branch as -30° and
        // gives a point below and to the right of centre.
        float[] point = new float[2];
        double radians = Math.toRadians(tickDegree);
        if (tickDegree < 90) {
            point[0] = (float) (centerX + Math.cos(radians) * radius);
            point[1] = (float) (centerY + Math.sin(radians) * radius);
        } else if (tickDegree == 90) {
            point[0] = centerX;
            point[1] = centerY + radius;
        } else if (tickDegree > 90 && tickDegree < 180) {
            radians = (180 - tickDegree) * Math.PI / 180;
            point[0] = (float) (centerX - Math.cos(radians) * radius);
            point[1] = (float) (centerY + Math.sin(radians) * radius);
        } else if (tickDegree == 180) {
            point[0] = centerX - radius;
            point[1] = centerY;
        } else if (tickDegree > 180 && tickDegree < 270) {
            radians = (tickDegree - 180) * Math.PI / 180;
            point[0] = (float) (centerX - Math.cos(radians) * radius);
            point[1] = (float) (centerY - Math.sin(radians) * radius);
        } else if (tickDegree == 270) {
            point[0] = centerX;
            point[1] = centerY - radius;
        } else {
            radians = (360 - tickDegree) * Math.PI / 180;
            point[0] = (float) (centerX + Math.cos(radians) * radius);
            point[1] = (float) (centerY - Math.sin(radians) * radius);
        }
        return point;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 计算padding
        padding = Math.max(Math.max(getPaddingLeft(), getPaddingTop()), Math.max(getPaddingRight(), getPaddingBottom()));
        setPadding(padding, padding, padding, padding);
        // 计算半径
        int width = resolveSize(dpToPx(260), widthMeasureSpec);
        radius = (width - padding * 2 - strokeWidth * 2) / 2;
        // The centre is zeroed for now so that pointOnArc returns offsets from the centre, which
        // the height needs. It is set for real after measuring.
        centerX = centerY = 0;
        float[] startLocation = pointOnArc(radius, startAngle);
        float[] endLocation = pointOnArc(radius, startAngle + sweepAngle);
        // 计算view的高度
        int height = (int) Math.max(startLocation[1] + radius + strokeWidth * 2, endLocation[1] + radius + strokeWidth * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);

        // 计算圆点
        centerX = centerY = getMeasuredWidth() / 2f;
        // 计算圆弧绘制范围
        bounds.set(getPaddingLeft() + strokeWidth, getPaddingTop() + strokeWidth, getMeasuredWidth() - getPaddingRight(), getMeasuredWidth() - getPaddingBottom());
        // 计算刻度值宽度和高度，用于刻度值圆弧范围的计算
        paint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, Resources.getSystem().getDisplayMetrics()));
        // The height of a 16sp "0" is measured to inset the gradient band's rectangle.
        paint.getTextBounds("0", 0, 1, textBounds);
        // 计算刻度值范围
        arcRect.set(getPaddingLeft() + textBounds.height() + dpToPx(30), getPaddingTop() + textBounds.height() + dpToPx(30), getMeasuredWidth() - getPaddingRight() - textBounds.height() - dpToPx(30), getMeasuredWidth() - getPaddingBottom() - textBounds.height() - dpToPx(30));

        // 计算速度指针长度
        needleRadius = radius - dpToPx(15);
        dpToPx(25);
    }
}
