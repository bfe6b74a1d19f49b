// Stand-in for MPAndroidChart's LineDataSet: keeps its entries.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /**
     * Styling setters ignore their argument, unlike MPAndroidChart's.
     */
    public void setColor(int color) {
    }

    public void setCircleColor(int color) {
    }

    public void setCircleSize(float size) {
    }

    public void setLineWidth(float width) {
    }
}
