// Stand-in for MPAndroidChart's Entry: one value at an x slot.
package com.github.mikephil.charting.data;

public class Entry {
    private final float value;

    public Entry(float value, int xIndex) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
