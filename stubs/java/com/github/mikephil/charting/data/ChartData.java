// Stand-in for MPAndroidChart's chart data base: keeps the x labels and the data sets.
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class ChartData<S extends DataSet<?>> {
    private final List<String> xValues;
    private final List<S> dataSets;

    protected ChartData(List<String> xValues, List<S> dataSets) {
        this.xValues = xValues;
        this.dataSets = dataSets;
    }

    public List<String> getXValues() {
        return xValues;
    }

    public List<S> getDataSets() {
        return dataSets;
    }
}
