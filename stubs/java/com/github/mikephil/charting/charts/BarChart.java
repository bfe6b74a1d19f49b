// Stand-in for MPAndroidChart's BarChart: keeps the data it is given, draws only a plain background.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends GridChart<BarData> {
    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void set3DEnabled(boolean enabled) {
    }

    public void setDrawHorizontalGrid(boolean enabled) {
    }

    public void setDrawBorder(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setInvertYAxisEnabled(boolean enabled) {
    }
}
