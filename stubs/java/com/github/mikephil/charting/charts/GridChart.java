// Stand-in for the shared base of MPAndroidChart's line and bar charts: takes their grid and zoom settings.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ChartData;

public abstract class GridChart<T extends ChartData<?>> extends Chart<T> {
    public GridChart(Context context) {
        super(context);
    }

    public GridChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These setters ignore their flag; MPAndroidChart's change the drawing or touch handling.
     */
    public void setDrawXLabels(boolean enabled) {
    }

    public void setDrawYLabels(boolean enabled) {
    }

    public void setDrawVerticalGrid(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setHighlightIndicatorEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }
}
