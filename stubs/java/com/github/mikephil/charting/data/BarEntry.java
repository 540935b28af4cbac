// Plain stand-in for the MPAndroidChart library, written for this project's build.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
