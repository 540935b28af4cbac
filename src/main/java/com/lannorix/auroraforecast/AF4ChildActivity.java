package com.lannorix.auroraforecast;

import android.support.v4.app.FragmentActivity;

/**
 * A screen opened from the main one.
 */
public class AF4ChildActivity extends FragmentActivity {

    public AF4Application getAF4Application() {
        return (AF4Application) getApplication();
    }
}
