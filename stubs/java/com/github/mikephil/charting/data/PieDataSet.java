// Stand-in for the chart library's pie data set (the library is not served by the registry here):
// it holds what a bar data set holds.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends BarDataSet {
    public PieDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }
}
