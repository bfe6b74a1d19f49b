// Stand-in for MPAndroidChart's PieChart: keeps the data it is given, draws only a plain background.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

public class PieChart extends Chart<PieData> {
    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawXValues(boolean enabled) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
    }
}
