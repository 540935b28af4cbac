/*
 * Shows the aurora dashboard: the fragment builds its views and starts background requests through
 * DashboardManager for the current Kp index, the current probability, the long-term Kp forecast
 * and the hemisphere oval image. Each result comes back through a listener method, which drops it
 * when the fragment is not added and otherwise posts a Message to mHandler, so all view updates
 * run in handleMessage on the handler's thread. Alert settings (start time, end time and
 * probability threshold) are edited in dialogs whose choices also pass through mHandler before
 * being stored in AF4Settings. The purchase state of the alert product decides whether the alert
 * controls or the promotion and ad are shown, and lifecycle calls are forwarded to the embedded
 * MapView.
 */
package com.lannorix.auroraforecast.dashboard;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.SwitchCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lannorix.auroraforecast.AF4Application;
import com.lannorix.auroraforecast.AF4BaseActivity;
import com.lannorix.auroraforecast.AF4BaseFragment;
import com.lannorix.auroraforecast.IPermissionStatusListener;
import com.lannorix.auroraforecast.R;
import com.lannorix.auroraforecast.billing.BillingManager;
import com.lannorix.auroraforecast.billing.BillingProvider;
import com.lannorix.auroraforecast.noaa.CurrentKp;
import com.lannorix.auroraforecast.noaa.NoaaPlanetaryKIndexForecast;
import com.lannorix.auroraforecast.product.TimeSet;
import com.lannorix.auroraforecast.utils.AF4Settings;
import com.lannorix.auroraforecast.utils.LogUtil;
import com.lannorix.auroraforecast.utils.Time;
import com.lannorix.auroraforecast.worldmap.MapsActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class DashboardFragment extends AF4BaseFragment
        implements OnClickListener, PurchasesUpdatedListener,
        OnMapReadyCallback, IPermissionStatusListener,
        DashboardManager.ICurrentKpListener,
        DashboardManager.ILongForecastListener,
        DashboardManager.IDashboardManagerHemiImageChangeListener,
        DashboardManager.IDashboardManagerListener {

    private static final String TAG = "Dashboard";

    /**
     * Set by the switch's touch listener and cleared by its checked-change listener, so only a
     * change that follows a touch starts the purchase flow; a change made from code without a
     * touch is ignored.
     */
    private boolean isTouched;

    private Button mBtnGoPermissionSetting;

    private TextView mCurrentKp;
    private View mCurrentKpBox;
    private TextView mCurrentKpDesc;
    /**
     * Shows the current probability, the retrieving placeholder, or "Not available" after
     * onPermissionDenied.
     */
    private TextView mCurrentProbability;

    /**
     * These three open the start-time picker, the end-time picker and the threshold picker; their
     * labels come from setStoredTimeset and are updated after each pick.
     */
    private TextView mBtnFrom;
    private TextView mBtnTo;
    private TextView mBtnProbLevel;

    private AdView mAdView;
    /**
     * Shown opposite mAlertPromotion and mAdView: when the alert product is owned the controls
     * show and the other two hide, otherwise the reverse.
     */
    private View mAlertControl;
    private View mAlertPromotion;

    private MapView mapView;
    /**
     * Null until the map is ready; onLocationServiceAvailable passes it back into onMapReady,
     * which returns early on null.
     */
    private GoogleMap mGmap;
    private ListView mListViewLongForecast;
    /**
     * Shows the oval image for either hemisphere, since both handler codes 6 and 7 draw into it.
     */
    private ImageView mNivNorth;
    private Button mHemiToggleButton;
    private AppCompatImageButton mKpindexHelp;
    private TextView mUTCNow;

    /**
     * Last location from onLocationServiceAvailable; while null, no marker, camera move or
     * probability request happens and the fullscreen map opens without coordinates.
     */
    private Location mCurrentLocation;
    private DashboardManager mDashboardManager;


    public final Gson mGson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create();


    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the fragment and handleMessage runs there; the codes are shared with the listener methods,
     * the pickers and toggleHemi, and onDestroy clears any still queued.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 2 carries the CurrentKp built in OnCurrentKpReceived; handleCurrentKp
                // returns early on a null payload.
                case 2 :
                    CurrentKp currentKp = (CurrentKp)msg.obj;
                    handleCurrentKp(currentKp);
                    break;

                case 3 :
                    handleShortForecast((List<Object>)msg.obj);
                    break;

                case 4 :
                    handleLongForecast((List<NoaaPlanetaryKIndexForecast>) msg.obj);
                    break;

                case 5 :
                    Integer probability = (Integer)msg.obj;
                    handleProbability(probability);
                    break;

                // Codes 6 and 7 both draw into mNivNorth; the third argument records which
                // hemisphere is now shown, so the toggle label and the stored setting follow the
                // image.
                case 6 :
                    Bitmap bitmap = (Bitmap)msg.obj;
                    handleForecastOvationImage(mNivNorth, bitmap, 0);
                    break;

                case 7 :
                    bitmap = (Bitmap)msg.obj ;
                    handleForecastOvationImage(mNivNorth, bitmap, 1);
                    break;

                // 8 and 9 share one branch and pass the code on, because it tells handleTimeSet
                // whether the start or the end time was picked.
                case 8 :
                case 9 :
                    TimeSet timeSet = (TimeSet)msg.obj ;
                    handleTimeSet(timeSet, msg.what);
                    break;

                // The threshold travels in arg1 rather than obj, so no Integer object is needed.
                case 10 :
                    handleProbabilitySet(msg.arg1);
                    break;
            }
        }
    };


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtil.d(TAG, "1 onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "2 onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG, "3 onCreateView");

        // Inflated with attachToRoot false; the fragment manager adds the view to the container
        // itself.
        final View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        mAlertPromotion = rootView.findViewById(R.id.alert_promotion);
        mAlertControl = rootView.findViewById(R.id.alert_control);
        // Both alert panels start hidden; onResume or onPurchasesUpdated shows one of them once
        // the product state is known.
        mAlertControl.setVisibility( View.GONE);
        mAlertPromotion.setVisibility( View.GONE);

        mBtnFrom =rootView.findViewById(R.id.btn_from);
        mBtnFrom.setOnClickListener( this);
        mBtnTo =rootView.findViewById(R.id.btn_to);
        mBtnTo.setOnClickListener( this);
        mBtnProbLevel = rootView.findViewById(R.id.btn_probability_level);
        mBtnProbLevel.setOnClickListener( this);
        mBtnGoPermissionSetting = rootView.findViewById(R.id.btn_go_setting);
        mBtnGoPermissionSetting.setOnClickListener(this);
        // Stays hidden until onPermissionDenied reveals it.
        mBtnGoPermissionSetting.setVisibility( View.GONE);

        mAdView = rootView.findViewById(R.id.adViewDashBoard);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The listener only logs each ad event; the ad's visibility is driven by the purchase
        // state in onResume and onPurchasesUpdated.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                LogUtil.w(TAG, "onAdLoaded - adViewDashBoard");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                LogUtil.w(TAG, "onAdFailedToLoad - adViewDashBoard : " + errorCode);
            }

            @Override
            public void onAdOpened() {
                LogUtil.w(TAG, "onAdOpened - adViewDashBoard");
            }

            @Override
            public void onAdClicked() {
                LogUtil.w(TAG, "onAdClicked - adViewDashBoard");
            }

            @Override
            public void onAdLeftApplication() {
                LogUtil.w(TAG, "onAdLeftApplication - adViewDashBoard");
            }

            @Override
            public void onAdClosed() {
                LogUtil.w(TAG, "onAdClosed - adViewDashBoard");
            }
        });

        // Created before the retrieve calls below, which all go through it; the listener methods
        // treat a null manager as a reason to drop results.
        mDashboardManager = new DashboardManager(getContext(), mGson);

        mKpindexHelp = rootView.findViewById(R.id.whatis_kp);
        mKpindexHelp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog only shows an explanatory layout; any failure while building it
                    // is printed and swallowed.
                    AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
                    View view = getLayoutInflater().inflate(R.layout.dashboard_whatiskp, null);
                    dlg.setView(view);

                    dlg.create().show();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        final SwitchCompat enabled = rootView.findViewById(R.id.switch_alert_forecast);
        enabled.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                /** Marks the next checked change as user-initiated */
                isTouched = true;
                // Returning false leaves the event to the switch, so it still toggles.
                return false;
            }
        });
        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            /**
             * Called when the checked state of a compound button has changed.
             *
             * @param buttonView The compound button view whose state has changed.
             * @param isChecked  The new checked state of buttonView.
             */
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked changes not preceded by a touch end here; the flag is reset so the next
                // change from code is ignored again.
                if(!isTouched)
                    return;
                isTouched = false;
                // Only switching on starts the purchase flow; switching off does nothing here.
                if(isChecked) {
                    turnOnAlert();
                }
            }
        });
        // Second way into the same purchase flow, without the touch guard.
        Button btnAlert = rootView.findViewById(R.id.btn_alert_forecast);
        btnAlert.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                turnOnAlert();
            }
        });

        mapView = rootView.findViewById(R.id.map_view);
        // MapView needs its own onCreate with the saved state before getMapAsync; this fragment's
        // onStart, onResume, onPause, onStop and onDestroy forward to it in turn.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        mCurrentKpBox = rootView.findViewById(R.id.current_kp_box);
        mCurrentKp = rootView.findViewById(R.id.current_kp);
        mCurrentKpDesc = rootView.findViewById(R.id.current_kp_description);
        mCurrentProbability = rootView.findViewById(R.id.current_probability);
        // Placeholder until OnNowAuroraCast reports a value or onPermissionDenied replaces it.
        mCurrentProbability.setText(getString(R.string.retrieving));

        initListview(rootView);
        // The screen width in pixels sizes the image view, capping width and height at that value
        // and setting it as the minimum height, so the oval image is laid out as a square up to
        // screen width.
        Display display = getAF4Activity().getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        mNivNorth = rootView.findViewById(R.id.niv_north);
        mNivNorth.setMaxWidth(size.x);
        mNivNorth.setMaxHeight(size.x);
        mNivNorth.setMinimumHeight(size.x);

        mHemiToggleButton= rootView.findViewById(R.id.switch_hemi_toggle);
        mHemiToggleButton.setOnClickListener(this);
        // Hemisphere setting 0 loads the north image and anything else the south one; the settings
        // key, source address and cache file name travel together, and the result comes back
        // through this fragment's OnForecastOvationImage.
        if(getSettings().getHemi() == 0) {
            mHemiToggleButton.setText(getString(R.string.hemi_north));
            mDashboardManager.retrieve30MinForecastImage(getContext(),
                    getSettings(),
                    "FORECAST_30MIN_IMAGE_NORTH",
                    "https://services.swpc.noaa.gov/images/animations/ovation-north/latest.jpg",
                    "ovation-north.jpg",
                    this);
        }else {
            mHemiToggleButton.setText(getString(R.string.hemi_south));
            mDashboardManager.retrieve30MinForecastImage(getContext(),
                    getSettings(),
                    "FORECAST_30MIN_IMAGE_SOUTH",
                    "https://services.swpc.noaa.gov/images/animations/ovation-south/latest.jpg",
                    "ovation-south.jpg",
                    this);
        }

        // The UTC date as a six-digit year-month-day string is handed to the Kp request.
        String utc = Time.utcTime("yyMMdd");
        mDashboardManager.retrieveCurrentKp( getContext(),
                getSettings(),
                getNetworkUtil(),
                utc, this);

        // This request and the long-term one report back to this fragment through the listener
        // interfaces it implements.
        mDashboardManager.retrieveZippedAuroraSummary(getContext(),
                getSettings(),
                getNetworkUtil(),
                this
        );

        mDashboardManager.retrieveLongtermForecast(getNetworkUtil(), this);

        mUTCNow = rootView.findViewById(R.id.utc_now);
        // The time is read once when the view is built and is not refreshed afterwards.
        mUTCNow.setText("Current UTC Time / " + Time.utcTime("yyyy-MM-dd HH:mm"));

        return rootView;
    }

    /**
     * Starts the purchase flow for the alert product only when a billing manager exists, its
     * response code is 0 or above and the product's details are loaded; in any other case the call
     * does nothing.
     */
    private void turnOnAlert() {

        final BillingProvider billingProvider = getAF4Activity().getBillingProvider();

        final BillingManager billingManager = billingProvider.getBillingManager();
        if (billingManager != null && billingManager.getBillingClientResponseCode() > -1) {
            final SkuDetails skuDetails = billingProvider.getSku("aurora_visible_prob_alert");
            if(skuDetails != null) {
                LogUtil.w(TAG, "data sku  : " + skuDetails.getSku());
                LogUtil.w(TAG, "data type : " + skuDetails.getType());
                LogUtil.w(TAG, "data      : " + skuDetails);
                billingManager.initiatePurchaseFlow(skuDetails, skuDetails.getType());
            }
        }

    }

    private void initListview(View view) {

        mListViewLongForecast = view.findViewById(R.id.listview_long_term_forecast);
        final View empty = view.findViewById(R.id.empty_switch_long_term_forecast);
        mListViewLongForecast.setEmptyView(empty);

        // Starts with an empty adapter so the empty view shows until handleLongForecast fills it;
        // automatic notify is off so clear and addAll there lead to one refresh instead of one per
        // change.
        ArrayAdapter<NoaaPlanetaryKIndexForecast> adapter = new LongtermForecastAdapter(getContext(), new ArrayList<NoaaPlanetaryKIndexForecast>());
        adapter.setNotifyOnChange(false);
        mListViewLongForecast.setAdapter(adapter);
        mListViewLongForecast.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false still lets the list scroll itself.
                return false;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.d(TAG, "4 onViewCreated");
    }

    /**
     * Each resume re-reads the activity's stored state for the alert product; state 1 counts as
     * owned and any other value as not owned.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The map is resumed before the null check, so it resumes even when no activity is
        // available.
        mapView.onResume();

        AF4BaseActivity ac = getAF4Activity();
        if (ac == null) {
            return;
        }

        int state;
        state = ac.getSnapshotState("aurora_visible_prob_alert");
        if(state == 1) {
            mAlertControl.setVisibility( View.VISIBLE);
            mAlertPromotion.setVisibility( View.GONE);
            mAdView.setVisibility(View.GONE);
            // Fills the three setting buttons from stored values, so they are current whenever the
            // controls become visible.
            setStoredTimeset();
        }else{
            mAlertControl.setVisibility( View.GONE);
            mAlertPromotion.setVisibility( View.VISIBLE);
            mAdView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        mapView.onStop();
    }

    @Override
    public void onPause() {
        // The map is paused before the fragment's own pause, the mirror of the order in onResume.
        mapView.onPause();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();

        // Drops queued messages so no handler code touches views after the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        LogUtil.d(TAG, "-1 onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        LogUtil.d(TAG, "-2 onDetach");
        super.onDetach();
    }

    /**
     * Called by the map and again by onLocationServiceAvailable, so it is written to run many
     * times: the click listener is set only when a new map object arrives, and clear removes the
     * previous marker before a new one is added.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if(googleMap == null)
            return;

        if(mGmap != googleMap){
            mGmap = googleMap;
            mGmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    startFullscreenMap();
                }
            });
        }

        mGmap.clear();
        // Minimum zoom 12 keeps the small preview close in; with all gestures off the preview is
        // static and any tap opens the fullscreen map.
        mGmap.setMinZoomPreference(12.0f);
        mGmap.setIndoorEnabled(true);

        UiSettings uiSettings = mGmap.getUiSettings();
        uiSettings.setIndoorLevelPickerEnabled(false);
        uiSettings.setMyLocationButtonEnabled( false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setCompassEnabled( false);

        uiSettings.setZoomControlsEnabled( false);
        uiSettings.setZoomGesturesEnabled( false);
        uiSettings.setTiltGesturesEnabled( false);
        uiSettings.setAllGesturesEnabled( false);

        // Without a location the map stays empty and no probability is requested.
        if(mCurrentLocation != null) {
            Location location = mCurrentLocation;
            LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            LogUtil.d(TAG, String.format("Current location %s", currentLatLng.toString()));
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(currentLatLng)
                    .title("You are Here");

            mGmap.addMarker(markerOptions);
            mGmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    startFullscreenMap();
                    return true;
                }
            });

            CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
            mGmap.moveCamera(center);

            // Each location update triggers a new probability request for that point.
            mDashboardManager.retrieveProbabilityMap(getContext(), getSettings(), getNetworkUtil(), mCurrentLocation, this);
        }
    }

    /** go to fullscreen */

    private void startFullscreenMap(){

        // Coordinates are added only when a location is known; otherwise MapsActivity starts
        // without HAS_FINE_LOCATION, LATITUDE or LONGITUDE.
        Intent intent = new Intent();
        intent.setClass( getContext(), MapsActivity.class);
        if(mCurrentLocation != null) {
            intent.putExtra("HAS_FINE_LOCATION", true);
            intent.putExtra("LATITUDE", mCurrentLocation.getLatitude());
            intent.putExtra("LONGITUDE", mCurrentLocation.getLongitude());
        }
        startActivity(intent);
    }

    /** Location change */
    @Override
    public void onLocationServiceAvailable(Location location) {

        // When LogUtil.sLog is set, the incoming Location object itself is overwritten with fixed
        // coordinates before it is stored or shown.
        if(LogUtil.sLog){
            location.setLatitude(52.7947192);
            location.setLongitude(-67.087941);
        }

        AF4Settings settings = getSettings();
        if(settings != null){
            // The location is saved to settings even if the map is not ready yet.
            settings.setLastKnownLocation(location.getLatitude(), location.getLongitude());
        }

        mCurrentLocation = location;
        // Re-runs map setup with the new point; if the map is not ready, onMapReady returns on
        // null, and the stored point is used when the map calls it later.
        onMapReady(mGmap);
    }

    @Override
    public void OnCurrentKpReceived(String currentKp) {

        // A null text or missing manager ends the callback; the isAdded check below keeps results
        // from reaching a fragment that is no longer attached, where getString and getContext
        // would throw.
        if(mDashboardManager == null || currentKp == null)
            return;
        
        LogUtil.w(TAG, "DashboardFragment isDetached " + isDetached());
        LogUtil.w(TAG, "DashboardFragment isRemoving " + isRemoving());
        LogUtil.w(TAG, "DashboardFragment isAdded " + isAdded());
        LogUtil.w(TAG, "DashboardFragment isInLayout " + isInLayout());
        LogUtil.w(TAG, "DashboardFragment isResumed " + isResumed());
        
        if(!isAdded()){
            LogUtil.w(TAG, "DashboardFragment is detached...");
            return;
        }
        
        LogUtil.d(TAG, "OnCurrentKpReceived : " + currentKp);

        // Parsing happens on the calling thread; only the built object is posted, under code 2.
        CurrentKp current = mDashboardManager.generateCurrentKp(currentKp);
        LogUtil.d(TAG, "OnCurrentKpReceived : " + current);
        Message msg = Message.obtain(mHandler, 2, current);
        msg.sendToTarget();

    }

    @Override
    public void OnLongForecastReceived(List<NoaaPlanetaryKIndexForecast> forecast) {

        if(mDashboardManager == null)
            return;

        if(!isAdded()){
            LogUtil.w(TAG, "DashboardFragment is detached...");
            return;
        }

        // The list is handed over as is; handleLongForecast copies its items into the adapter.
        Message msg = Message.obtain(mHandler, 4, forecast);
        msg.sendToTarget();
    }

    @Override
    public void OnNowAuroraCast(int probability) {

        if(mDashboardManager == null)
            return;

        if(!isAdded()){
            LogUtil.w(TAG, "DashboardFragment is detached...");
            return;
        }

        // The int is boxed into the message object and unboxed in handleProbability.
        Message msg = Message.obtain(mHandler, 5, probability);
        msg.sendToTarget();
    }

    @Override
    public void OnForecastOvationImage(String url, Bitmap bitmap) {

        if(mDashboardManager == null)
            return;

        if(!isAdded()){
            LogUtil.w(TAG, "DashboardFragment is detached...");
            return;
        }

        Message msg = null;
        // The hemisphere is chosen from the url text; a url naming neither sends nothing, so the
        // view stays as it is.
        if(url.contains("ovation-north"))
            msg = Message.obtain(mHandler, 6, bitmap);
        else if (url.contains("ovation-south"))
            msg = Message.obtain(mHandler, 7, bitmap);

        if(msg != null)
            msg.sendToTarget();
    }

    /** handlers */

    private void handleForecastOvationImage(ImageView ivw, Bitmap bitmap, int hemi){

        // Repeats the attached check because the fragment may have been detached between posting
        // and handling.
        if(mDashboardManager == null)
            return;

        if(!isAdded()){
            LogUtil.w(TAG, "DashboardFragment is detached...");
            return;
        }

        LogUtil.w(TAG, "handleForecastOvationImage imageview : ");

        // Visibility is restored here because toggleHemi hides the view while a new image loads.
        ivw.setVisibility(View.VISIBLE);
        ivw.setImageBitmap(bitmap);

        // 0 is the northern hemisphere, 1 the southern one
        if(hemi == 0)
            mHemiToggleButton.setText(getString(R.string.hemi_north));
        else
            mHemiToggleButton.setText(getString(R.string.hemi_south));
        // The setting is written only after an image arrives, so if no image comes back the stored
        // hemisphere is unchanged and the next toggle aims at the same target.
        getSettings().setHemi(hemi);
    }

    private void handleShortForecast(List<Object> forecast){
        //Empty
    }

    private void handleCurrentKp(CurrentKp currentKp){

        LogUtil.d(TAG, "OnCurrentKpReceived : " + currentKp);
        if(currentKp == null) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        // Kp is cut to an integer for the colour and text lookups, e.g. 4.67 becomes level 4,
        // while the label below still shows 4.67.
        int current = (int)currentKp.currentKpIdx;

        Random rn = new Random();
        // nextInt(10) gives 0 to 9, the range getColor and getDesc distinguish; the value is used
        // only when LogUtil.sLog is set.
        int randomLevel = rn.nextInt(10);

        int color = getColor(current);

        String desc = getDesc(current);

        // In debug builds a random level is shown instead
        if(LogUtil.sLog) {
            color = getColor(randomLevel);
            desc = getDesc(randomLevel);
        }

        // %.2f follows the default locale, so the decimal separator may be a comma.
        mCurrentKp.setText("Kp index : " + String.format("%.2f", currentKp.currentKpIdx));
        mCurrentKpDesc.setText(desc);
        mCurrentKp.setTextColor(color);
        mCurrentKpDesc.setTextColor(color);

        // The help button's tint follows the same level colour.
        mKpindexHelp.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    private void handleLongForecast(List<NoaaPlanetaryKIndexForecast> longForecast){
        // A raw cast of the adapter set in initListview; a null adapter or a detached fragment
        // ends the update.
        ArrayAdapter<NoaaPlanetaryKIndexForecast> forecastAdapter = (ArrayAdapter)mListViewLongForecast.getAdapter();
        if(forecastAdapter == null || !isAdded())
            return;

        // Notify is turned off again so clear and addAll do not each refresh the list; the
        // explicit notify then redraws once, and an empty list brings back the empty view.
        forecastAdapter.setNotifyOnChange(false);
        forecastAdapter.clear();
        forecastAdapter.addAll(longForecast);
        forecastAdapter.notifyDataSetChanged();
    }

    private void handleProbability(Integer probability){
        if(probability != null){
            int prob = probability.intValue();
            // Uses the probability_current string with the int as its argument; a null value
            // leaves the previous text.
            mCurrentProbability.setText(getString(R.string.probability_current, prob));
        }
    }

    /**
     * Levels 1 to 9 each have their own description string; 0, negatives and anything above 9 fall
     * to kp_0.
     */
    private String getDesc(int value) {
        String desc;
        switch (value) {
            case 1:
                desc = getContext().getString(R.string.kp_1);
                break;
            case 2:
                desc = getContext().getString(R.string.kp_2);
                break;
            case 3:
                desc = getContext().getString(R.string.kp_3);
                break;
            case 4:
                desc = getContext().getString(R.string.kp_4);
                break;
            case 5:
                desc = getContext().getString(R.string.kp_5);
                break;
            case 6:
                desc = getContext().getString(R.string.kp_6);
                break;
            case 7:
                desc = getContext().getString(R.string.kp_7);
                break;
            case 8:
                desc = getContext().getString(R.string.kp_8);
                break;
            case 9:
                desc = getContext().getString(R.string.kp_9);
                break;

            default:
                desc = getContext().getString(R.string.kp_0);
                break;
        }
        return desc;
    }

    /**
     * Four colour bands: 3 uses kp_level_b, 4 uses kp_level_c, 5 to 9 use kp_level_d, and every
     * other value, including 0 to 2, uses kp_level_a. For Kp 6.3 the level is 6 and the colour is
     * kp_level_d.
     */
    private int getColor(int value) {
        int color;
        switch (value) {
            case 3:
                color = getContext().getColor(R.color.kp_level_b);
                break;
            case 4:
                color = getContext().getColor(R.color.kp_level_c);
                break;

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                color = getContext().getColor(R.color.kp_level_d);
                break;

            default:
                color = getContext().getColor(R.color.kp_level_a);
                break;
        }
        return color;
    }

    /** Callbacks for click */

    @Override
    public void onClick(View v){
        // The from and to buttons share one picker, told apart by codes 8 and 9, which are also
        // the handler codes the picked time is posted under.
        if(v == null){
            return;
        }

        switch (v.getId()){
            case R.id.btn_from : {
                showFromTimePicker(8);
                break;
            }

            case R.id.btn_to : {

                showFromTimePicker(9);
                break;
            }

            case R.id.btn_probability_level:{

                showProbabilityLevel();

                break;
            }
            case R.id.btn_go_setting : {

                goPermissionSetting();
                break;
            }
            case R.id.switch_hemi_toggle: {
                    toggleHemi();
                    break;
            }

            default: {
                break;
            }
        }
    }

    private void showProbabilityLevel(){

        if(mDashboardManager == null)
            return;

        if(!isAdded()){
            LogUtil.w(TAG, "DashboardFragment is detached...");
            return;
        }

        // The picker covers 0 to 100 and wraps around; the set button posts the value as code 10
        // in arg1 before closing, and cancel closes without any change.
        final AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.probability_level, null);
        final NumberPicker np = view.findViewById(R.id.picker_level);
        np.setMinValue(0);
        np.setMaxValue(100);
        np.setWrapSelectorWheel(true);

        Button set = view.findViewById(R.id.picker_level_set);
        Button cancel = view.findViewById(R.id.picker_level_cancel);

        dlg.setView(view);
        final AlertDialog dialog = dlg.create();
        dialog.show();

        set.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int picked = np.getValue();

                Message msg = Message.obtain(mHandler, 10, picked, 0);
                msg.sendToTarget();
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    private void showFromTimePicker(int targetTime) {

        AF4Settings settings = getSettings();
        if(settings == null)
            return;

        // Code 8 reads the stored start time and any other code the end time, falling back to
        // 15:00 and 20:00 when nothing is stored; the dialog then opens in 24-hour mode at that
        // time.
        TimeSet from = null;
        if(targetTime == 8) {
            String set = settings.getFromTime();
            if(set == null || set.isEmpty()){
                set = "{ \"Hour\": 15, \"Minute\": 0 }";
            }

            from = mGson.fromJson(set, TimeSet.class);
        }else {
            String set = settings.getToTime();
            if(set == null || set.isEmpty()){
                set = "{ \"Hour\": 20, \"Minute\": 0 }";
            }

            from = mGson.fromJson(set, TimeSet.class);
        }

        TimePickerDialog tpd = new TimePickerDialog(getContext(),
                R.style.TimePickerTheme,
                new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The pick is posted with targetTime as the message code so handleTimeSet knows
                // which end it belongs to; nothing is saved until the handler runs.
                TimeSet set = new TimeSet(hourOfDay, minute);
                Message msg = Message.obtain(mHandler, targetTime, set);
                msg.sendToTarget();
            }
        },
                from.hour,
                from.minute,
                true);

        tpd.show();
    }

    private void handleTimeSet(TimeSet picked, int targetTime){

        // Written with the same Gson that parses stored values, so what is saved here is read back
        // by showFromTimePicker and setStoredTimeset.
        String json = mGson.toJson(picked);

        AF4Settings settings = getSettings();
        if(settings == null)
            return;

        if(targetTime == 8) {

            settings.setFromTime(json);
            // %02d pads to two digits, e.g. hour 7 and minute 5 show as 07:05.
            mBtnFrom.setText(String.format("%02d:%02d", picked.hour, picked.minute));

        }else if(targetTime == 9) {

            settings.setToTime(json);
            mBtnTo.setText(String.format("%02d:%02d", picked.hour, picked.minute));
        }
    }

    private void handleProbabilitySet(int probability){

        AF4Settings settings = getSettings();
        if(settings == null)
            return;

        settings.setProbability(probability);

        // %% prints a literal percent sign, so a threshold of 40 reads "More than 40%".
        mBtnProbLevel.setText(String.format("More than %d%%", probability));
    }

    private void goPermissionSetting(){
        if(mDashboardManager == null)
            return;

        if(!isAdded()){
            LogUtil.w(TAG, "DashboardFragment is detached...");
            return;
        }

        // The dialog's button opens this app's system details page; it is started from the
        // application context, which is why FLAG_ACTIVITY_NEW_TASK is added.
        final AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.permission_rationale, null);
        Button btn = view.findViewById(R.id.go_setting);

        dlg.setView(view);
        final AlertDialog dialog = dlg.create();
        dialog.show();

        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AF4Application application = getAF4Application();
                if(application != null) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", application.getPackageName(), null);
                    intent.setData(uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    application.startActivity(intent);
                }

                dialog.dismiss();
            }
        });
    }

    private void toggleHemi(){

        String hostUrl;
        String filename;
        String hemi;
        // Requests the hemisphere opposite the stored setting: 0 switches to south, any other
        // value to north.
        if(getSettings().getHemi() == 0) {
            hostUrl = "https://services.swpc.noaa.gov/images/animations/ovation-south/latest.jpg";
            filename = "ovation-south.jpg";
            hemi = "FORECAST_30MIN_IMAGE_SOUTH";
        } else {
            hostUrl = "https://services.swpc.noaa.gov/images/animations/ovation-north/latest.jpg";
            filename = "ovation-north.jpg";
            hemi = "FORECAST_30MIN_IMAGE_NORTH";
        }

        // Label and image show a loading state until the new image arrives;
        // handleForecastOvationImage undoes both and then stores the new hemisphere.
        mHemiToggleButton.setText("..." );
        mNivNorth.setVisibility(View.INVISIBLE);
        this.mDashboardManager.retrieve30MinForecastImage(getContext(),
                getSettings(),
                hemi,
                hostUrl,
                filename,

            new DashboardManager.IDashboardManagerHemiImageChangeListener(){

                @Override
                public void OnForecastOvationImage(String url, Bitmap bitmap) {
                    LogUtil.i(TAG, "OnForecastOvationImage : " + bitmap + " , " + Thread.currentThread());
                    // Forwards to the fragment's own callback, which posts to the handler so the
                    // view is updated on the handler's thread whatever thread this runs on.
                    DashboardFragment.this.OnForecastOvationImage(url, bitmap);
                }
            });
    }


    /** Billing processor */

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if(mDashboardManager == null)
            return;

        if(!isAdded()){
            LogUtil.w(TAG, "DashboardFragment is detached...");
            return;
        }

        // The format is used only for the log lines below.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
        boolean hasReceipt = false;
        for( Purchase purchase : purchases) {
            LogUtil.d(TAG, "BillingManager -------------------------------------------------------");
            LogUtil.d(TAG, ">>>>>>>BillingManager onPurchasesUpdated : purchase       : " + purchase);
            LogUtil.d(TAG, ">>>>>>>BillingManager onPurchasesUpdated : order-id       : " + purchase.getOrderId());
            LogUtil.d(TAG, ">>>>>>>BillingManager onPurchasesUpdated : signature      : " + purchase.getSignature());
            LogUtil.d(TAG, ">>>>>>>BillingManager onPurchasesUpdated : rurchase Time  : "
                    + purchase.getPurchaseTime()
                    + " / "
                    + sdf.format(new Date( purchase.getPurchaseTime())));

            // A purchase counts as a receipt only when it has a non-empty order id; one such
            // purchase in the list is enough.
            if ( purchase.getOrderId() != null && !purchase.getOrderId().isEmpty()) {
                hasReceipt = true;
            }
        }

        // With a receipt, registerFcmTopic is called and the alert controls replace the promotion
        // and ad; without one, including an empty list, unregisterFcmTopic is called and the
        // promotion and ad come back.
        if ( hasReceipt)  {
            mDashboardManager.registerFcmTopic();

            mAlertControl.setVisibility( View.VISIBLE);
            mAlertPromotion.setVisibility( View.GONE);
            mAdView.setVisibility(View.GONE);
            setStoredTimeset();

        }else{
            mDashboardManager.unregisterFcmTopic();

            mAlertControl.setVisibility( View.GONE);
            mAlertPromotion.setVisibility( View.VISIBLE);
            mAdView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * AF4 Permission status change
     */

    @Override
    public void onPermissionDenied() {
        if(mDashboardManager == null)
            return;

        if(!isAdded()){
            LogUtil.w(TAG, "DashboardFragment is detached...");
            return;
        }

        // Replaces the retrieving placeholder and reveals the button that leads to
        // goPermissionSetting.
        mCurrentProbability.setText("Not available");
        mBtnGoPermissionSetting.setVisibility(View.VISIBLE);
    }

    private void setStoredTimeset(){

        // Uses the same fallbacks as showFromTimePicker, 15:00 and 20:00, so the buttons show the
        // times the picker would open with.
        AF4Settings settings = getSettings();
        if(settings == null)
            return;

        TimeSet from = null;

        String set = settings.getFromTime();
        if(set == null || set.isEmpty()){
            set = "{ \"Hour\": 15, \"Minute\": 0 }";
        }

        from = mGson.fromJson(set, TimeSet.class);

        TimeSet to = null;
        set = settings.getToTime();
        if(set == null || set.isEmpty()){
            set = "{ \"Hour\": 20, \"Minute\": 0 }";
        }

        to = mGson.fromJson(set, TimeSet.class);

        mBtnFrom.setText(String.format("%02d:%02d", from.hour, from.minute));
        mBtnTo.setText(String.format("%02d:%02d", to.hour, to.minute));
        // The threshold label uses the stored probability in the same form handleProbabilitySet
        // writes.
        mBtnProbLevel.setText(String.format("More than %d%%", settings.getProbability()));

    }
}
