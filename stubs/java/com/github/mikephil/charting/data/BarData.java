// Stand-in for MPAndroidChart's BarData: x labels and bar data sets.
package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

public class BarData extends ChartData<BarDataSet> {
    public BarData(List<String> xValues, List<BarDataSet> dataSets) {
        super(xValues, dataSets);
    }

    public BarData(List<String> xValues, BarDataSet dataSet) {
        this(xValues, Collections.singletonList(dataSet));
    }
}
