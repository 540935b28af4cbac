/*
 * Shows the solar wind screen: when the view is created it loads a banner ad, wires two help
 * buttons to dialogs, finds the four value fields and asks a SolarWindManager for the cached and
 * refreshed plasma readings plus two chart images. Readings come back through
 * OnRealtimeSolarSpeed, first from the cache and possibly later from a background task; they are
 * parsed with Gson and posted to the Handler with code 1001, so that handleSolarWindPlasma fills
 * the TextViews on the handler's thread. Ad visibility is set on resume from a snapshot state of
 * the host activity and again whenever billing reports purchases.
 */
package com.lannorix.auroraforecast.spaceweather;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lannorix.auroraforecast.AF4BaseActivity;
import com.lannorix.auroraforecast.AF4BaseFragment;
import com.lannorix.auroraforecast.R;
import com.lannorix.auroraforecast.noaa.SolarWindPlasma;
import com.lannorix.auroraforecast.utils.LogUtil;

import java.util.List;

public class SolarWindFragment extends AF4BaseFragment
        implements PurchasesUpdatedListener,
        SolarWindManager.ISolarManagerListener {

    private SolarWindManager mSolarWindManager;
    private HorizontalScrollView mChartScroll;
    private TextView mSpeed;
    private TextView mBz;
    private TextView mDensity;
    private TextView mTemperature;
    private AdView mAdView;


    /**
     * Built without an explicit Looper, so it runs on the looper of the thread that constructs the
     * fragment; code 1001 carries a SolarWindPlasma in obj, and any other code, including 1002, is
     * only logged.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.e("SolarWindFragment", "SolarWindFragment Handler : " + msg.what);
            if (msg.what == 1001) {
                handleSolarWindPlasma((SolarWindPlasma) (msg.obj));
            }
        }
    };

    public final Gson mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_space_weather, container, false);

        mAdView = v.findViewById(R.id.adViewSolar);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        ImageButton whatisSolarWind = v.findViewById(R.id.whatis_solarwind);
        whatisSolarWind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View view2 = getLayoutInflater().inflate(R.layout.activity_solar_wind_help, null);
                builder.setView(view2);
                AlertDialog dlg = builder.create();
                dlg.show();
            }
        });

        ImageButton whatisSolarChart = v.findViewById(R.id.whatis_solarchart);
        whatisSolarChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View view2 = getLayoutInflater().inflate(R.layout.activity_solar_chart_help, null);
                builder.setView(view2);
                AlertDialog dlg = builder.create();
                dlg.show();
            }
        });

        mSpeed = v.findViewById(R.id.solar_speed);
        mBz = v.findViewById(R.id.solar_bz);
        mDensity = v.findViewById(R.id.solar_density);
        mTemperature = v.findViewById(R.id.solar_temp);
        mChartScroll = v.findViewById(R.id.horizontal_scroll);

        // Must be assigned before the retrieval calls below, because OnRealtimeSolarSpeed drops
        // every reading while this field is null.
        mSolarWindManager = new SolarWindManager(getContext(), mGson);

        NetworkImageView solarwindChart = v.findViewById(R.id.solarwind_chart);
        NetworkImageView solarwindEnlil = v.findViewById(R.id.image_enlil_predict);

        // The cached reading is reported synchronously inside this call, and a network refresh may
        // report again later from another thread.
        mSolarWindManager.retrieveRealtimeSolarWind(getContext(), getSettings(), getNetworkUtil(), this);
        mSolarWindManager.retrieveSolarWindChart(solarwindChart);
        mSolarWindManager.retrieveEnlilChart(solarwindEnlil);

        return v;
    }

    @Override
    public void onDestroy() {
        // Removes every pending message, including the delayed 1002, so nothing queued reaches the
        // views after the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        LogUtil.d("SolarWindFragment", "-1 onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        LogUtil.d("SolarWindFragment", "-2 onDetach");
        super.onDetach();
    }

    @Override
    public void onLocationServiceAvailable(Location location) {

    }

    @Override
    public void OnRealtimeSolarSpeed(String json) {

        // A null manager means onCreateView has not run yet, so the value views do not exist.
        if (mSolarWindManager == null) return;

        // An unreadable or missing cache file arrives as null, and it is ignored here just like an
        // empty string.
        if (json == null || json.isEmpty())
            return;

        if (!isAdded()) {
            LogUtil.w("SolarWindFragment", "DashboardFragment is detached...");
            return;
        }


        final SolarWindPlasma plasma = mGson.fromJson(json, SolarWindPlasma.class);
        // Posting rather than setting text directly moves the view updates onto the handler's
        // thread, since the refreshed reading is delivered from the task started through
        // AFThreadTask.
        mHandler.obtainMessage(1001, plasma).sendToTarget();
    }

    private void handleSolarWindPlasma(SolarWindPlasma plasma) {
        // A null plasma, which Gson can return for some inputs, leaves the previous values on
        // screen.
        if (plasma != null) {
            mSpeed.setText(plasma.speed);
            mBz.setText(plasma.bz_gsm);
            mDensity.setText(plasma.density);
            mTemperature.setText(plasma.temperature);
        }

        // Queues code 1002 three seconds later; the handler only logs it, and onDestroy clears it
        // if it is still pending.
        mHandler.sendEmptyMessageDelayed(1002, 3000);

    }

    // AdMob
    @Override
    public void onResume() {
        super.onResume();

        // Without a host activity the ad keeps whatever visibility it already had.
        AF4BaseActivity af4 = getAF4Activity();
        if (af4 == null)
            return;

        // Only a snapshot value of exactly 1 hides the ad; every other value shows it.
        final int snapshot = af4.getSnapshotState("aurora_visible_prob_alert");
        if (snapshot == 1)
            mAdView.setVisibility(View.GONE);
        else
            mAdView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // mAdView is found in onCreateView before this manager is created, so a non-null manager
        // also means the ad view exists.
        if (mSolarWindManager == null)
            return;

        if (!isAdded()) {
            LogUtil.w("SolarWindFragment", "DashboardFragment is detached...");
            return;
        }

        boolean hasPurchased = false;

        // Any purchase with a non-null, non-empty order id counts, for example one purchase with a
        // null id and one with a real id still hides the ad; an empty list leaves the ad visible.
        for (Purchase purchase : purchases) {
            String orderId = purchase.getOrderId();
            if (orderId != null && !orderId.isEmpty())
                hasPurchased = true;
        }

        if (hasPurchased) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.setVisibility(View.VISIBLE);
        }
    }

}
