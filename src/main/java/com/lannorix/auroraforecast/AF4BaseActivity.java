package com.lannorix.auroraforecast;

import android.support.v7.app.AppCompatActivity;

import com.lannorix.auroraforecast.billing.BillingProvider;

/**
 * The activity that hosts the screens; it gives them billing and the subscription state.
 */
public abstract class AF4BaseActivity extends AppCompatActivity {

    public abstract BillingProvider getBillingProvider();

    /**
     * 1 when the sku is subscribed according to the purchases last heard of, else 0.
     */
    public abstract int getSnapshotState(String sku);
}
