/*
 * Tests the aurora probability lookup and the maps. probabilityImage() serves a 1024x512 nowcast
 * image that is black except for one pixel, so a lookup returns that pixel's value only when it
 * maps the location to that pixel. The dashboard map places a marker at the device location and
 * opens MapsActivity with its coordinates. MapsActivity downloads the world map, shows it as tiles
 * with a marker, and reuses its saved copy when the download fails.
 */
package com.lannorix.auroraforecast.worldmap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.gson.Gson;
import com.lannorix.auroraforecast.AF4Application;
import com.lannorix.auroraforecast.MainActivity;
import com.lannorix.auroraforecast.R;
import com.lannorix.auroraforecast.TestSupport;
import com.lannorix.auroraforecast.dashboard.DashboardFragment;
import com.lannorix.auroraforecast.dashboard.DashboardManager;
import com.lannorix.auroraforecast.utils.LogUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static com.lannorix.auroraforecast.TestSupport.deviceAt;
import static com.lannorix.auroraforecast.TestSupport.map;
import static com.lannorix.auroraforecast.TestSupport.screen;
import static com.lannorix.auroraforecast.TestSupport.text;
import static com.lannorix.auroraforecast.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {
    private File data;
    private AF4Application app;

    @Before
    public void setUp() throws Exception {
        data = TestSupport.serveSampleData();
        app = (AF4Application) RuntimeEnvironment.getApplication();
    }

    /** Serves a probability image that is 0 everywhere but the given pixel. */
    private void probabilityImage(int x, int y, int probability) throws Exception {
        // The blue channel carries the probability. Every other pixel is black and so reads as 0.
        Bitmap image = Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        image.setPixel(x, y, Color.rgb(20, 10, probability));
        // The image is written where the sample server serves the nowcast probability URL.
        try (FileOutputStream out = new FileOutputStream(
                new File(data, "www.aurora-data.example/AuroraForecast/data/aurora-nowcast-probability.png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static GoogleMap worldMap(MapsActivity activity) {
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        // getMapAsync hands the map to a callback. The one-element array lets the lambda store it
        // for the wait.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        waitUntil(() -> map[0] != null);
        return map[0];
    }

    @Test
    public void dashboardShowsTheProbabilityAtTheLocationAndItsMapOpensTheWorldMap() throws Exception {
        LogUtil.sLog = false;
        // For the location 64.8, -147.7, the value 73 is put at pixel (92, 72).
        probabilityImage(92, 72, 73);
        deviceAt(64.8, -147.7);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapView mapView = screen(activity, DashboardFragment.class).getView().findViewById(R.id.map_view);
        // The expected text is the probability_current string filled with 73, and the nowcast png
        // is saved.
        String expected = app.getString(R.string.probability_current, 73);
        waitUntil(() -> text(activity.findViewById(R.id.pager), R.id.current_probability).equals(expected));
        assertTrue(app.getFileStreamPath("nowcast_probability.png").isFile());

        // The marker sits at the device location, and the camera is centred on its latitude.
        GoogleMap map = map(mapView);
        Marker marker = map.getMarkers().get(0);
        assertEquals("You are Here", marker.getTitle());
        assertEquals(-147.7, marker.getPosition().longitude, 1e-9);
        assertEquals(64.8, map.getCameraPosition().target.latitude, 1e-9);

        // Clicking the map view starts MapsActivity with the location as LATITUDE and LONGITUDE
        // extras.
        mapView.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(64.8, intent.getDoubleExtra("LATITUDE", 0), 1e-9);
        assertEquals(-147.7, intent.getDoubleExtra("LONGITUDE", 0), 1e-9);
    }

    @Test
    public void probabilityPixelWestAndSouthOfTheCentre() throws Exception {
        // The location at -30 latitude, -60 longitude reads pixel (342, 341).
        probabilityImage(342, 341, 41);
        Location location = new Location("test");
        location.setLatitude(-30);
        location.setLongitude(-60);
        // The value starts at -1, so the wait ends on the first value the callback delivers.
        AtomicInteger probability = new AtomicInteger(-1);
        new DashboardManager(app, new Gson()).retrieveProbabilityMap(app, app.getSettings(),
                app.getNetworkUtil(), location, probability::set);
        waitUntil(() -> probability.get() >= 0);
        assertEquals(41, probability.get());
    }

    @Test
    public void worldMapIsDownloadedTiledAndThenReusedFromItsSavedCopy() {
        deviceAt(60.17, 24.94);
        // The intent's coordinates, not the device location 60.17, 24.94, set the marker. The
        // camera then sits at zoom 3, and a success time is recorded for NOW_WORLDMAP_CAST.
        Intent intent = new Intent(app, MapsActivity.class)
                .putExtra("HAS_FINE_LOCATION", true).putExtra("LATITUDE", 69.65).putExtra("LONGITUDE", 18.96);
        GoogleMap map = worldMap(Robolectric.buildActivity(MapsActivity.class, intent).setup().get());
        waitUntil(() -> !map.getTileOverlays().isEmpty());
        assertEquals("You are here", map.getMarkers().get(0).getTitle());
        assertEquals(69.65, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(3, map.getCameraPosition().zoom, 0);
        assertTrue(app.getSettings().getLastSuccessTime("NOW_WORLDMAP_CAST") > 0);

        TileProvider tiles = map.getTileOverlays().get(0).getTileProvider();
        // Tile (1, 0) at zoom 1 is 512 px square, and asking again returns the same object. At
        // zoom 4 a tile is 64 px wide.
        Tile tile = tiles.getTile(1, 0, 1);
        assertEquals(512, tile.width);
        assertEquals(512, BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length).getHeight());
        assertSame(tile, tiles.getTile(1, 0, 1));
        assertEquals(64, tiles.getTile(15, 15, 4).width);

        // Serving a path with no data makes the downloads fail. The new activity, with no extras,
        // still builds tiles from the saved copy and puts its marker at the device location.
        TestSupport.serve(data.toPath().resolve("nothing").toFile());
        LogUtil.sLog = false;
        GoogleMap local = worldMap(Robolectric.buildActivity(MapsActivity.class).setup().get());
        waitUntil(() -> !local.getTileOverlays().isEmpty() && !local.getMarkers().isEmpty());
        assertEquals(60.17, local.getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void worldMapWithoutLocationPermissionStillStopsAtTheTilesZoom() {
        // Without location extras there is no marker, and the map's maximum zoom is 4.
        GoogleMap map = worldMap(Robolectric.buildActivity(MapsActivity.class).setup().get());
        waitUntil(() -> !map.getTileOverlays().isEmpty());
        assertEquals(4, map.getMaxZoomPreference(), 0);
        assertTrue(map.getMarkers().isEmpty());
    }
}
