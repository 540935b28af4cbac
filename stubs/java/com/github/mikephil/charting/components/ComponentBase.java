// Plain stand-in for the MPAndroidChart library, written for this project's build.
package com.github.mikephil.charting.components;

// The charts draw no components, so their settings are accepted and ignored.
public abstract class ComponentBase {

    public void setEnabled(boolean enabled) {
    }

    public void setTextColor(int color) {
    }
}
