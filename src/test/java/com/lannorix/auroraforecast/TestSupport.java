/*
 * Shared setup for the tests and the start run. serveSampleData copies the sample data folder to a
 * temporary directory, appends a row dated today to the Kp table and serves it; serve also resets
 * state that outlives a test: owned purchases, the notice topic subscription, the log flag and the
 * image singleton. The remaining helpers find screens and maps, drive the main looper while
 * waiting and read texts from views.
 */
package com.lannorix.auroraforecast;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lannorix.auroraforecast.utils.ImageVolleySingleton;
import com.lannorix.auroraforecast.utils.LogUtil;
import com.lannorix.auroraforecast.utils.Time;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import dataserver.DataServer;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests and the start: the data servers' stand-in on a copy of the sample data, the
 * stand-ins' and the app's state that outlives one test cleared, and waiting for the app.
 */
public final class TestSupport {

    /** Serves a fresh copy of stubs/data whose Kp table has a line for today (UTC), ending in 3-. */
    public static File serveSampleData() throws IOException {
        // A relative path, so the tests must run with the module folder as working directory.
        Path source = new File("stubs/data").toPath();
        Path dir = Files.createTempDirectory("data");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk lists each directory before its contents, so the directory is created
            // before any file is copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = dir.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Dated today with the yyMMdd pattern, so the table always has a row for the day the test
        // runs.
        String line = Time.utcTime("yyMMdd") + " 2o 2+ 3- 3o 2+ 2o 3+ 3-\n";
        // APPEND keeps the copied rows; only the temporary copy is changed, never the sample data
        // itself.
        Files.write(dir.resolve("www-app3.gfz-potsdam.de/kp_index/qlyymm.tab"),
                line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        serve(dir.toFile());
        return dir.toFile();
    }

    public static void serve(File root) {
        DataServer.serve(root);
        // Emptied so a purchase one test added does not make the next test start as subscribed.
        BillingClient.OWNED_PURCHASES.clear();
        FirebaseMessaging.getInstance().unsubscribeFromTopic("notice");
        // Turns on LogUtil's flag; BillingTest counts the BillingManager log lines that follow
        // from it.
        LogUtil.sLog = true;
        try {
            // Clears the private static instance so each test builds a new queue and image cache.
            Field instance = ImageVolleySingleton.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Grants the location permission and sets the device's last GPS fix. */
    public static void deviceAt(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // The fix is set for the GPS provider after both location permissions are granted, so
        // MainActivity finds the permission already held and fetches the location.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Returns the first fragment of that type, or null if the pager has not created it yet.
     */
    public static <T extends Fragment> T screen(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    public static GoogleMap map(MapView view) {
        // A one-element array lets the lambda store the map it receives.
        final GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(googleMap -> map[0] = googleMap);
        waitUntil(() -> map[0] != null);
        return map[0];
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds; background work
     * goes on meanwhile.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // At most 1000 rounds, each advancing the looper clock 20 ms and sleeping 20 ms of real
        // time, so the wait lasts about 20 s before failing.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        fail("timed out");
    }

    /** Runs the main looper for a while, for what must not happen. */
    public static void idleFor(long millis) {
        // Converts milliseconds to nanoseconds and loops on real time: idleFor(200) runs about ten
        // 20 ms rounds.
        for (long end = System.nanoTime() + millis * 1000000; System.nanoTime() < end; sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of the shown TextViews under the view, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // An invisible view contributes nothing, and neither does anything beneath it.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // TextViews with empty text are left out so they leave no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
