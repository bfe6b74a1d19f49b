// Stand-in for MPAndroidChart's LineData: x labels and line data sets.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData extends ChartData<LineDataSet> {
    public LineData(List<String> xValues, List<LineDataSet> dataSets) {
        super(xValues, dataSets);
    }
}
