// Stand-in for the chart library's PieChart view (the library is not served by the registry here):
// it keeps the data it is given and draws one plain slice per entry, with a legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarEntry;

public class PieChart extends BarChart {

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.dataSet.entries.isEmpty()) return;
        float total = 0;
        for (BarEntry e : data.dataSet.entries) total += e.value;
        float size = Math.min(getWidth(), getHeight()) - 80, start = 0;
        RectF oval = new RectF(20, 20, 20 + size, 20 + size);
        for (int i = 0; i < data.dataSet.entries.size(); i++) {
            float sweep = total > 0 ? 360f * data.dataSet.entries.get(i).value / total : 0;
            paint.setColor(color(i));
            canvas.drawArc(oval, start, sweep, true, paint);
            canvas.drawRect(40 + size, 20 + i * 36, 64 + size, 44 + i * 36, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(label(data.dataSet.entries.get(i).index), 72 + size, 42 + i * 36, paint);
            start += sweep;
        }
        canvas.drawText(description, 20, getHeight() - 20, paint);
    }
}
