// Stand-in for the chart library's entry class (the library is not served by the registry here):
// one value at an x index.
package com.github.mikephil.charting.data;

public class BarEntry {
    public final float value;
    public final int index;

    public BarEntry(float value, int index) {
        this.value = value;
        this.index = index;
    }
}
