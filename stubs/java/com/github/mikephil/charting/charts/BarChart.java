// Stand-in for the chart library's BarChart view (the library is not served by the registry here):
// it keeps the data it is given and draws one plain bar per entry, labelled below.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends View {
    protected BarData data;
    protected String description = "";
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(24);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    /** Animates the chart in over the given milliseconds; drawn at once here. */
    public void animateY(int millis) {
        invalidate();
    }

    protected int color(int i) {
        int[] colors = data.dataSet.colors;
        return colors[i % colors.length];
    }

    protected String label(int i) {
        return i < data.labels.size() ? data.labels.get(i) : "";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.dataSet.entries.isEmpty()) return;
        float max = 0;
        for (BarEntry e : data.dataSet.entries) max = Math.max(max, e.value);
        int n = data.dataSet.entries.size();
        float slot = (float) getWidth() / n, base = getHeight() - 40;
        for (int i = 0; i < n; i++) {
            BarEntry e = data.dataSet.entries.get(i);
            float top = max > 0 ? base - (base - 20) * e.value / max : base;
            paint.setColor(color(i));
            canvas.drawRect(i * slot + slot * 0.15f, top, (i + 1) * slot - slot * 0.15f, base, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(label(e.index), i * slot + slot * 0.15f, getHeight() - 10, paint);
        }
    }
}
