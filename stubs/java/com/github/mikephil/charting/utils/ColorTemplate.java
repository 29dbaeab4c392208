// Stand-in for the chart library's colour templates (the library is not served by the registry
// here): one palette of distinct colours.
package com.github.mikephil.charting.utils;

public class ColorTemplate {
    public static final int[] COLORFUL_COLORS = {0xff1e88e5, 0xffe53935, 0xff43a047, 0xfffb8c00, 0xff8e24aa};
}
