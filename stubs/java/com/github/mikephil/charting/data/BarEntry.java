// Stand-in for MPAndroidChart's BarEntry: a single or stacked value (kept as its sum) at an x slot.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float value, int xIndex) {
        super(value, xIndex);
    }

    public BarEntry(float[] values, int xIndex) {
        super(sum(values), xIndex);
    }

    private static float sum(float[] values) {
        float sum = 0;
        for (float v : values) {
            sum += v;
        }
        return sum;
    }
}
