// Stand-in for MPAndroidChart's BarEntry: a single or stacked value at an x slot.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] values;

    public BarEntry(float value, int xIndex) {
        this(new float[] { value }, xIndex);
    }

    public BarEntry(float[] values, int xIndex) {
        super(sum(values), xIndex);
        this.values = values;
    }

    private static float sum(float[] values) {
        float sum = 0;
        for (float v : values) {
            sum += v;
        }
        return sum;
    }

    public float[] getValues() {
        return values;
    }
}
