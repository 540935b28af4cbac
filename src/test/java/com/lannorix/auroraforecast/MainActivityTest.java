/*
 * Robolectric tests of MainActivity over the sample data: the pager's four screens, the location
 * reaching both existing and later-added screens, and a permission refusal reaching the dashboard
 * and its settings dialog. setUp serves fresh sample data before each test, which also resets the
 * state that would otherwise carry over between tests. waitUntil is used wherever the result
 * depends on background work or on the pager creating a screen.
 */
package com.lannorix.auroraforecast;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.lannorix.auroraforecast.dashboard.DashboardFragment;
import com.lannorix.auroraforecast.tour.TourDebugFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.lannorix.auroraforecast.TestSupport.deviceAt;
import static com.lannorix.auroraforecast.TestSupport.map;
import static com.lannorix.auroraforecast.TestSupport.screen;
import static com.lannorix.auroraforecast.TestSupport.text;
import static com.lannorix.auroraforecast.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.serveSampleData();
    }

    /**
     * A bare screen that records each location it is given, used to count how many deliveries a
     * fragment added after the fix gets.
     */
    public static class LocationRecorder extends AF4BaseFragment {
        final List<Location> locations = new ArrayList<>();

        @Override
        public void onLocationServiceAvailable(Location location) {
            locations.add(location);
        }
    }

    @Test
    public void showsTheFourScreensAndSwitches() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Index 3 is the last of the four titles, which the adapter maps to the tour screen.
        assertEquals("Push log", pager.getAdapter().getPageTitle(3));
        assertTrue(screen(activity, DashboardFragment.class).isVisible());

        pager.setCurrentItem(3, false);
        // Setting the item does not create the fragment synchronously, so the test waits for it to
        // appear in the fragment manager.
        waitUntil(() -> screen(activity, TourDebugFragment.class) != null);
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void handsTheLocationToEveryScreenAlsoOneCreatedLater() {
        deviceAt(69.65, 18.96);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DashboardFragment dashboard = screen(activity, DashboardFragment.class);
        GoogleMap map = map(dashboard.getView().findViewById(R.id.map_view));
        // The marker appears only after the fused location has been fetched and handed to the
        // dashboard, which happens asynchronously.
        waitUntil(() -> !map.getMarkers().isEmpty());
        assertEquals("You are Here", map.getMarkers().get(0).getTitle());

        LocationRecorder later = new LocationRecorder();
        // commitNow attaches the fragment synchronously, so onAttachFragment has already handed
        // the stored location by the next line; a size of 1 shows it arrived exactly once.
        activity.getSupportFragmentManager().beginTransaction().add(later, "later").commitNow();
        assertEquals(1, later.locations.size());
        assertEquals(69.65, later.locations.get(0).getLatitude(), 1e-9);
    }

    @Test
    public void refusalReachesTheDashboard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No permission was granted in this test, so onCreate had to request it, with the fine
        // permission first.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]
                .equals(Manifest.permission.ACCESS_FINE_LOCATION));
        // The refusal is delivered by calling the result handler directly with one denied result.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});

        View dashboard = screen(activity, DashboardFragment.class).getView();
        assertEquals("Not available", text(dashboard, R.id.current_probability));
        View settings = dashboard.findViewById(R.id.btn_go_setting);
        assertEquals(View.VISIBLE, settings.getVisibility());

        settings.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.go_setting).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings intent points at this app's own package details page.
        assertEquals("package:com.lannorix.auroraforecast", intent.getData().toString());
        assertFalse(dialog.isShowing());
    }
}
