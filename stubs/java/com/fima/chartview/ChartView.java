/*
 * Stand-in for the chart library's view, which no registry serves. Written from the app's calls
 * (ChartShotScoreFragment, fragment_linechart): it draws its series scaled to its size, the left
 * labels from its LabelAdapter and the x label under the plot. playerCategory is kept for the app.
 */
package com.fima.chartview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ChartView extends View {

    private static final int LABEL_COUNT = 10;
    private static final int LEFT_WIDTH = 120;
    private static final int BOTTOM_HEIGHT = 60;

    public String xLabel;
    public int playerCategory;

    private final List<LinearSeries> series = new ArrayList<LinearSeries>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LabelAdapter leftLabelAdapter;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSeries(LinearSeries s) {
        series.add(s);
        invalidate();
    }

    public void clearSeries() {
        series.clear();
        invalidate();
    }

    public void setLeftLabelAdapter(LabelAdapter adapter) {
        leftLabelAdapter = adapter;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = 0, maxY = 0;
        for (LinearSeries s : series) {
            for (LinearSeries.LinearPoint p : s.points) {
                minX = Math.min(minX, p.x);
                maxX = Math.max(maxX, p.x);
                minY = Math.min(minY, p.y);
                maxY = Math.max(maxY, p.y);
            }
        }
        if (minX > maxX) {
            minX = 0;
            maxX = 1;
        }
        if (maxX == minX) {
            maxX = minX + 1;
        }
        if (maxY == minY) {
            maxY = minY + 1;
        }
        float left = LEFT_WIDTH, top = 0, right = getWidth(), bottom = getHeight() - BOTTOM_HEIGHT;
        float width = right - left, height = bottom - top;

        if (leftLabelAdapter != null) {
            double[] values = new double[LABEL_COUNT];
            for (int i = 0; i < LABEL_COUNT; i++) {
                values[i] = minY + (maxY - minY) * i / (LABEL_COUNT - 1);
            }
            leftLabelAdapter.setValues(values);
            float step = height / (LABEL_COUNT - 1);
            for (int i = 0; i < LABEL_COUNT; i++) {
                View label = leftLabelAdapter.getView(i, null, null);
                label.measure(MeasureSpec.makeMeasureSpec(LEFT_WIDTH, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) step, MeasureSpec.EXACTLY));
                label.layout(0, 0, LEFT_WIDTH, (int) step);
                canvas.save();
                canvas.translate(0, bottom - i * step - step / 2);
                label.draw(canvas);
                canvas.restore();
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.GRAY);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);

        for (LinearSeries s : series) {
            Path path = new Path();
            float lastX = 0, lastY = 0;
            for (int i = 0; i < s.points.size(); i++) {
                LinearSeries.LinearPoint p = s.points.get(i);
                float x = (float) (left + (p.x - minX) / (maxX - minX) * width);
                float y = (float) (bottom - (p.y - minY) / (maxY - minY) * height);
                if (i == 0) {
                    path.moveTo(x, y);
                } else if (s.isSmooth()) {
                    float midX = (lastX + x) / 2;
                    path.cubicTo(midX, lastY, midX, y, x, y);
                } else {
                    path.lineTo(x, y);
                }
                lastX = x;
                lastY = y;
            }
            paint.setColor(s.lineColor);
            paint.setStrokeWidth(s.lineWidth);
            canvas.drawPath(path, paint);
        }

        if (xLabel != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(BOTTOM_HEIGHT / 2);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(xLabel, left + width / 2, getHeight() - BOTTOM_HEIGHT / 4, paint);
        }
    }
}
