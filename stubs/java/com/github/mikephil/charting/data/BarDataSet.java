// Stand-in for the chart library's bar data set (the library is not served by the registry here):
// the entries, their label and the colours to draw them in.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet {
    public final List<BarEntry> entries;
    public final String label;
    public int[] colors = {0xff3f51b5};

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    /** Sets the colours, used in turn for the entries. */
    public void setColors(int[] colors) {
        this.colors = colors;
    }
}
