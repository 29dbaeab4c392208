// Stand-in for the chart library's pie data (the library is not served by the registry here):
// the slice labels and one data set.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieData extends BarData {
    public PieData(List<String> labels, PieDataSet dataSet) {
        super(labels, dataSet);
    }
}
