// Stand-in for MPAndroidChart's chart base view: keeps the data last set, draws only its background.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;

public abstract class Chart<T extends ChartData<?>> extends View {
    private T data;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void clear() {
        setData(null);
    }

    /**
     * Empty here; MPAndroidChart recalculates from its data on this call, and its setters below
     * change the drawing.
     */
    public void notifyDataSetChanged() {
    }

    public void setDescription(String description) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDrawYValues(boolean enabled) {
    }

    public void setDrawLegend(boolean enabled) {
    }
}
