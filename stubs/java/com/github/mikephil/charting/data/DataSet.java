// Plain stand-in for the MPAndroidChart library, written for this project's build.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

// Shared base of the data sets; the label is not shown by this stand-in, so it is not kept.
public abstract class DataSet<T extends Entry> implements IDataSet<T> {

    private final List<T> entries;
    private int color = Color.DKGRAY;

    protected DataSet(List<T> entries) {
        this.entries = entries != null ? new ArrayList<>(entries) : new ArrayList<T>();
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
