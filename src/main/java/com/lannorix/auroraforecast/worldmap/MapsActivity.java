/*
 * Shows a Google map with the latest aurora nowcast image laid over it as tiles and, when location
 * permission allows, the user's position. onCreate takes the position from the launching intent or
 * from the fused provider's last location, starts WorldMapManager's load and requests the map
 * asynchronously. The load result returns through onWorldMapLoadComplete, is posted to mHandler
 * and ends in addOverlay. The map and the image can arrive in either order, so addOverlay parks
 * the filename until onMapReady, and location callbacks store coordinates in fields for onMapReady
 * to use.
 */
package com.lannorix.auroraforecast.worldmap;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lannorix.auroraforecast.AF4Application;
import com.lannorix.auroraforecast.AF4ChildActivity;
import com.lannorix.auroraforecast.R;
import com.lannorix.auroraforecast.utils.AF4Settings;
import com.lannorix.auroraforecast.utils.INetworkUtil;
import com.lannorix.auroraforecast.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class MapsActivity extends AF4ChildActivity implements
        OnMapReadyCallback, WorldMapManager.IWorldMapManagerListener {

    private double mLatitude;
    private double mLongitude;
    private GoogleMap mMap;
    /**
     * Holds the image filename that arrived before mMap was set; onMapReady replays it.
     */
    private String mPendingOverlay;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    WorldMapManager worldMapManager = new WorldMapManager();

    /**
     * Created on the activity's thread, so posted results run addOverlay there rather than inside
     * the load callback.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 201: the world map image has been loaded; arg1 is 1 when it succeeded
            if (msg.what == 201 && msg.arg1 == 1) {
                addOverlay((String) msg.obj);
            }
        }
    };

    /**
     * Decodes the saved image and lays it over the map as tiles. Before the map is ready, the
     * file is kept for onMapReady.
     */
    private void addOverlay(String filename) {
        if (mMap == null) {
            mPendingOverlay = filename;
            return;
        }
        FileInputStream is = null;
        try {
            is = openFileInput(filename);
            Bitmap map = BitmapFactory.decodeStream(is);
            is.close();
            // The whole decoded image goes to the provider, which cuts and caches tiles only when
            // the map asks for them.
            TileProvider provider = new BackgroundTileProvider(map);
            mMap.addTileOverlay(new TileOverlayOptions().tileProvider(provider));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_maps);

        AF4Application application = getAF4Application();
        AF4Settings settings = application.getSettings();
        INetworkUtil networkUtil = application.getNetworkUtil();

        Intent intent = getIntent();

        // With HAS_FINE_LOCATION the caller supplies the coordinates, and a missing extra falls
        // back to 0.
        if (intent != null && intent.getBooleanExtra("HAS_FINE_LOCATION", false)) {
            mLatitude = intent.getDoubleExtra("LATITUDE", 0);
            mLongitude = intent.getDoubleExtra("LONGITUDE", 0);
        } else {
            mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

            // The non-short-circuit & makes the negated test true when at least one of fine or
            // coarse permission is granted. With neither granted, no location is requested and the
            // fields stay 0.
            if (mFusedLocationProviderClient != null
                    && !(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    & ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
                mFusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            mLatitude = location.getLatitude();
                            mLongitude = location.getLongitude();
                            // Does nothing before the map is ready; the fields set above then let
                            // onMapReady centre on this position later.
                            setCurrentLocation(mLatitude, mLongitude);
                        }
                    }
                });
            }
        }

        // Results return through onWorldMapLoadComplete, possibly before the map exists.
        worldMapManager.retrieveAuroraNowcastWorldMap(getApplicationContext(), settings, networkUtil, this);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        // Drops queued load results so that addOverlay cannot run after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Configures the map once it is ready: limits the zoom range and, when a location permission
     * is granted, enables the location layer and UI controls and centres the camera on the
     * current location.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Replays an image that finished loading before the map was ready.
        if (mPendingOverlay != null)
            addOverlay(mPendingOverlay);
        // A maximum zoom of 4 matches the five zoom levels, 0 to 4, that BackgroundTileProvider's
        // cache can index.
        mMap.setMinZoomPreference(1.0f);
        mMap.setMaxZoomPreference(4.0f);

        // The bitwise | evaluates both permission checks, and either grant is enough.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                | ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            UiSettings uiSettings = mMap.getUiSettings();
            uiSettings.setMyLocationButtonEnabled(true);
            uiSettings.setMapToolbarEnabled(true);
            uiSettings.setCompassEnabled(true);
            uiSettings.setZoomControlsEnabled(false);
            // Uses whichever coordinates are known at this point: intent extras, a last location
            // that has already arrived, or 0 and 0.
            setCurrentLocation(mLatitude, mLongitude);
        }

    }

    /**
     * Each call adds a new marker and moves the camera to zoom 3 on the given point.
     */
    private void setCurrentLocation(double latitude, double longitude) {
        if (mMap != null) {
            CameraPosition.Builder builder = CameraPosition.builder();
            LatLng latlng = new LatLng(latitude, longitude);
            builder.target(latlng);
            builder.zoom(3);
            CameraPosition position = builder.build();
            mMap.addMarker(new MarkerOptions().position(latlng).title("You are here"));
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        }
    }

    @Override
    public void onWorldMapLoadComplete(boolean success, String filename) {
        LogUtil.d("Map", "OnWorldMapLoadComplete // : " + success + ", " + filename);
        // what 201 and arg1 of 1 or 0 encode the result for mHandler, and the filename travels in
        // obj.
        mHandler.obtainMessage(201, success?1:0, 0, filename).sendToTarget();
    }

    /**
     * Serves map tiles cut from one source bitmap laid out as 1024 by 1024 pixels, caching each
     * tile's PNG bytes.
     */
    public class BackgroundTileProvider implements TileProvider {
        Bitmap mFullMap;

        private final Paint mPaint;

        /**
         * Indexed [zoom][y][x], with zoom from 0 to 4 and x and y below 16, because zoom 4 has 2^4
         * = 16 tiles per side.
         */
        Tile mTileMap[][][] = new Tile[5][16][16];

        public BackgroundTileProvider(Bitmap bitmap) {
            this.mFullMap = bitmap;

            mPaint = new Paint();
            mPaint.setColor(Color.WHITE);
        }

        @Override
        public Tile getTile(int x, int y, int zoom) {
            // Each zoom step halves the tile edge: zoom 1 gives 512 pixels and zoom 4 gives 64.
            int tileSize = 1024 / (int)Math.pow(2, zoom);

            LogUtil.d("Map",
                    String.format( "%d,%d x %d : %d ", x, y, zoom, tileSize));

            if ( mTileMap[zoom][y][x] == null) {
                // At zoom 2, tile (1, 3) crops x 256 to 511 and y 768 to 1023. The bitmap must
                // span those pixels, or createBitmap throws IllegalArgumentException.
                Bitmap tile = Bitmap.createBitmap(mFullMap, x*tileSize, y*tileSize, tileSize, tileSize);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                tile.compress(Bitmap.CompressFormat.PNG, 100, stream);

                // Encoded once and reused for later requests of the same tile.
                mTileMap[zoom][y][x] = new Tile(tileSize, tileSize, stream.toByteArray());
            }

            return mTileMap[zoom][y][x];
        }
    }

}
