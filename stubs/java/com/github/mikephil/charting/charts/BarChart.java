// Plain stand-in for the MPAndroidChart library, written for this project's build.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

// One filled bar per entry, by index, in its set's colour; heights scaled to the largest y.
public class BarChart extends Chart<BarData> {

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both setters are ignored here, so no shadows or value labels are drawn.
     */
    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
    }

    @Override
    protected void drawData(Canvas canvas, BarData data, float width, float height) {
        int count = 0;
        float maxY = 0f;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            count = Math.max(count, set.getEntryCount());
            for (int i = 0; i < set.getEntryCount(); i++) {
                maxY = Math.max(maxY, set.getEntryForIndex(i).getY());
            }
        }
        if (count == 0 || maxY <= 0f) {
            return;
        }
        float slot = width / count;
        float inset = slot * (1f - Math.max(0f, Math.min(1f, data.getBarWidth()))) / 2f;
        paint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            paint.setColor(set.getColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                float y = set.getEntryForIndex(i).getY();
                if (y > 0f) {
                    // Bars sit by entry index, not by x as in the library, and only positive y is
                    // drawn, where the library also draws negative bars.
                    float left = i * slot + inset;
                    canvas.drawRect(left, height - y / maxY * height, left + slot - 2f * inset, height, paint);
                }
            }
        }
    }
}
