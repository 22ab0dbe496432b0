/*
 * Stand-in for the chart library's line series, which no registry serves. Written from the app's
 * calls (ChartShotScoreFragment): a colour, a width and points kept sorted by x.
 */
package com.fima.chartview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LinearSeries {

    public static class LinearPoint {
        final double x;
        final double y;

        public LinearPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    final List<LinearPoint> points = new ArrayList<LinearPoint>();
    int lineColor = 0xFF000000;
    float lineWidth = 2;

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void addPoint(LinearPoint point) {
        points.add(point);
        Collections.sort(points, new Comparator<LinearPoint>() {
            @Override
            public int compare(LinearPoint a, LinearPoint b) {
                return Double.compare(a.x, b.x);
            }
        });
    }

    /** Whether the line is drawn with curves between the points. */
    boolean isSmooth() {
        return false;
    }
}
