// Stand-in for the chart library's bar data (the library is not served by the registry here):
// the x labels and one data set.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData {
    public final List<String> labels;
    public final BarDataSet dataSet;

    public BarData(List<String> labels, BarDataSet dataSet) {
        this.labels = labels;
        this.dataSet = dataSet;
    }
}
