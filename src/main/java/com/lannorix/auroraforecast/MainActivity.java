/*
 * Shows four screens in a pager and feeds them two kinds of shared state: the device location and
 * the subscription purchases. On start it creates the billing manager and asks it for purchases,
 * then either fetches the last known location or asks for the location permission. A location that
 * arrives, or purchases that arrive, are handed to every fragment present at that moment, and the
 * last value is kept so that fragments attached or given a view later get it too. Once billing is
 * set up, the details of the one alert subscription are queried and kept for getSku.
 */
package com.lannorix.auroraforecast;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lannorix.auroraforecast.billing.BillingManager;
import com.lannorix.auroraforecast.billing.BillingProvider;
import com.lannorix.auroraforecast.dashboard.DashboardFragment;
import com.lannorix.auroraforecast.spaceweather.SolarWindFragment;
import com.lannorix.auroraforecast.sun.SunScrollFragment;
import com.lannorix.auroraforecast.tour.TourDebugFragment;
import com.lannorix.auroraforecast.utils.LogUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the four screens in a pager, gets the location permission and the device location for
 * them, and keeps the subscription state from the billing manager.
 */
public class MainActivity extends AF4BaseActivity
        implements BillingProvider, BillingManager.BillingUpdatesListener {

    private static final String TAG = "MainActivity";
    private static final String SKU_ALERT = "aurora_visible_prob_alert";

    private BillingManager mBillingManager;
    /**
     * Filled only when the SKU query made after billing setup answers OK, so getSku returns null
     * until then.
     */
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<>();
    /**
     * Rebuilt from scratch on each purchase update; a sku missing from the map reads as 0 through
     * getSnapshotState.
     */
    private final Map<String, Integer> mSnapshotStates = new HashMap<>();
    /**
     * Stays null until a non-null last location arrives; handLocation hands nothing while it is
     * null.
     */
    private Location mLocation;
    /**
     * Null until the first purchase update, which is how handPurchases tells "not heard yet" from
     * an empty list.
     */
    private List<Purchase> mPurchases;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final String[] titles = getResources().getStringArray(R.array.screen_titles);
        ViewPager pager = findViewById(R.id.pager);
        // The page count follows the titles array, and getItem sends position 3 and any higher
        // position to the tour screen; with four titles, positions 0 to 3 give the four screens.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new DashboardFragment();
                    case 1:
                        return new SolarWindFragment();
                    case 2:
                        return new SunScrollFragment();
                    default:
                        return new TourDebugFragment();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });

        // A screen whose view is made after the purchases arrived gets them here.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            // Runs after a fragment's view exists, so a replayed purchase list can update its
            // views; the false argument limits this to fragments of this manager, not their
            // children.
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                handPurchases(f);
            }
        }, false);

        // The constructor starts the billing connection, and queryPurchases is queued until that
        // connection is set up, so calling it right away is allowed.
        mBillingManager = new BillingManager(this, this);
        mBillingManager.queryPurchases();

        // Only the fine permission is checked here, and onRequestPermissionsResult looks only at
        // the first grant result, which belongs to the fine permission in this request.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            requestLocation();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the billing connection before the activity finishes its own teardown.
        mBillingManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which Android gives when the request is interrupted, is treated
        // like a denial and reaches every IPermissionStatusListener screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestLocation();
            return;
        }
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof IPermissionStatusListener) {
                ((IPermissionStatusListener) fragment).onPermissionDenied();
            }
        }
    }

    private void requestLocation() {
        // The last known location can be null when the device has no cached fix, and then nothing
        // is handed on; the listener is tied to this activity, so Play services drops it when the
        // activity stops.
        LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        LogUtil.d(TAG, "Last location : " + location);
                        if (location == null) {
                            return;
                        }
                        mLocation = location;
                        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                            handLocation(fragment);
                        }
                    }
                });
    }

    /**
     * A screen created after the location arrived gets it here. Each screen gets its own copy.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Hands the stored location as soon as the fragment attaches, which can be before its view
        // exists.
        handLocation(fragment);
    }

    private void handLocation(Fragment fragment) {
        if (mLocation != null && fragment instanceof AF4BaseFragment) {
            ((AF4BaseFragment) fragment).onLocationServiceAvailable(new Location(mLocation));
        }
    }

    @Override
    public BillingProvider getBillingProvider() {
        return this;
    }

    @Override
    public int getSnapshotState(String sku) {
        Integer state = mSnapshotStates.get(sku);
        return state == null ? 0 : state;
    }

    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    @Override
    public SkuDetails getSku(String sku) {
        return mSkuDetails.get(sku);
    }

    @Override
    public void onBillingClientSetupFinished() {
        // Asks for exactly one SKU, as a subscription; this runs after setup, so the request is
        // issued at once rather than queued.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(SKU_ALERT))
                .setType(BillingClient.SkuType.SUBS)
                .build();
        mBillingManager.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // On any non-OK code the map keeps its earlier contents, so getSku stays null if
                // no query has ever succeeded.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                for (SkuDetails details : skuDetailsList) {
                    mSkuDetails.put(details.getSku(), details);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // Clearing first lets a sku that has left the list drop back to 0: a list with the alert
        // purchase sets it to 1, and a later empty list leaves it at 0.
        mSnapshotStates.clear();
        for (Purchase purchase : purchases) {
            mSnapshotStates.put(purchase.getSku(), 1);
        }
        mPurchases = purchases;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            handPurchases(fragment);
        }
    }

    private void handPurchases(Fragment fragment) {
        if (mPurchases != null && fragment instanceof PurchasesUpdatedListener) {
            // The result is built as OK because BillingManager forwards only OK purchase results;
            // the fragment gets the same list object each time it is replayed.
            BillingResult result = BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.OK).build();
            ((PurchasesUpdatedListener) fragment).onPurchasesUpdated(result, mPurchases);
        }
    }
}
