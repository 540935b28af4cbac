/*
 * Shows the solar wind help layout as a full activity; the solar wind fragment inflates the same
 * layout into its help dialog.
 */
package com.lannorix.auroraforecast.spaceweather;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lannorix.auroraforecast.R;

public class SolarWindHelpActivity extends AppCompatActivity {

    public SolarWindHelpActivity() {
        // Required empty public constructor
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solar_wind_help);
    }
}
