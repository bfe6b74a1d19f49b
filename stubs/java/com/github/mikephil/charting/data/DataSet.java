// Stand-in for MPAndroidChart's data set base: keeps its entries; the label and colours draw nothing here.
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class DataSet<E extends Entry> {
    private final List<E> entries;

    protected DataSet(List<E> entries, String label) {
        this.entries = entries;
    }

    public List<E> getEntries() {
        return entries;
    }

    public void setColors(List<Integer> colors) {
    }
}
