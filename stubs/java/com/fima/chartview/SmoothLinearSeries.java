/*
 * Stand-in for the chart library's smoothed line series, which no registry serves: a LinearSeries
 * that ChartView draws with curves between the points.
 */
package com.fima.chartview;

public class SmoothLinearSeries extends LinearSeries {

    @Override
    boolean isSmooth() {
        return true;
    }
}
