/*
 * Stand-in for the chart library's axis label adapter, which no registry serves. Written from the
 * app's ValueLabelAdapter: ChartView hands it the axis values and asks getView for each label.
 */
package com.fima.chartview;

import android.widget.BaseAdapter;

public abstract class LabelAdapter extends BaseAdapter {

    private double[] values = new double[0];

    void setValues(double[] values) {
        this.values = values;
    }

    @Override
    public int getCount() {
        return values.length;
    }

    @Override
    public Double getItem(int position) {
        return values[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
