/*
 * Tests the push path. When AF4FcmService handles a message, it starts
 * ProbabilityForegroundService only while the current time falls inside the alert window stored in
 * settings. That service posts a foreground notification and then stops itself. Depending on a
 * paid purchase and the stored location, it unsubscribes from "notice" or posts an alert with id
 * 10011. Payment comes from a purchase added to BillingClient.OWNED_PURCHASES, and the window
 * comes from the from and to times written as Hour/Minute JSON.
 */
package com.lannorix.auroraforecast.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lannorix.auroraforecast.MainActivity;
import com.lannorix.auroraforecast.R;
import com.lannorix.auroraforecast.TestSupport;
import com.lannorix.auroraforecast.utils.AF4Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

import java.util.Calendar;

import static com.lannorix.auroraforecast.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    private AF4Settings settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.serveSampleData();
        app = RuntimeEnvironment.getApplication();
        settings = new AF4Settings(app);
    }

    /**
     * Returns the local time of day shifted by the given minutes, wrapped into 0..1439. For
     * example, 23:58 plus 4 gives 1442 mod 1440 = 2, written as Hour 0, Minute 2. floorMod keeps
     * negative shifts in range: 00:01 minus 2 gives 1439, which is 23:59.
     */
    private static String inMinutes(int minutes) {
        Calendar now = Calendar.getInstance();
        int t = Math.floorMod(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + minutes, 24 * 60);
        return "{\"Hour\":" + t / 60 + ",\"Minute\":" + t % 60 + "}";
    }

    /**
     * Stores the window and runs one start command on the FCM service. It returns the service that
     * command started, or null when none was started.
     */
    private Intent pushWithWindow(int fromMinutes, int toMinutes) {
        settings.setFromTime(inMinutes(fromMinutes));
        settings.setToTime(inMinutes(toMinutes));
        Robolectric.buildService(AF4FcmService.class, new Intent()).create().startCommand(0, 1);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void pushInsideTheWindowStartsTheProbabilityService() {
        // A window from 2 minutes ago to 2 minutes ahead contains now. So does one from 2 minutes
        // ago to 4 minutes ago: its start is after its end, so it wraps past midnight and leaves
        // out only the span between them.
        Intent started = pushWithWindow(-2, 2);
        assertEquals(ProbabilityForegroundService.class.getName(), started.getComponent().getClassName());
        started = pushWithWindow(-2, -4);
        assertEquals(ProbabilityForegroundService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void pushOutsideTheWindowStartsNothing() {
        // A window from 2 to 4 minutes ahead misses now. So does the wrapping window from 2
        // minutes ahead to 2 minutes ago.
        assertNull(pushWithWindow(2, 4));
        assertNull(pushWithWindow(2, -2));
    }

    /**
     * onStartCommand is called directly on the created service, and the shadow is returned so
     * tests can check its foreground and stop state.
     */
    private static ShadowService startProbabilityService() {
        ProbabilityForegroundService service = Robolectric.buildService(ProbabilityForegroundService.class).create().get();
        service.onStartCommand(new Intent(), 0, 1);
        return shadowOf(service);
    }

    private static void runProbabilityService() {
        waitUntil(startProbabilityService()::isStoppedBySelf);
    }

    private Notification alert() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10011);
    }

    /**
     * Adds an owned purchase of the aurora_visible_prob_alert product, which the paid tests need.
     */
    private static void pay() throws Exception {
        BillingClient.OWNED_PURCHASES.add(new Purchase(
                "{\"orderId\":\"GPA.1\",\"productId\":\"aurora_visible_prob_alert\",\"purchaseTime\":1}", "sig"));
    }

    @Test
    public void unpaidUnsubscribesAndStops() {
        FirebaseMessaging.getInstance().subscribeToTopic("notice");
        settings.setLastKnownLocation(64.8, -147.7);
        // The foreground notification carries the app name and the "Retrieving forecast data" text
        // while the service works.
        ShadowService service = startProbabilityService();
        Notification foreground = service.getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), shadowOf(foreground).getContentTitle());
        assertEquals("Retrieving forecast data", shadowOf(foreground).getContentText());

        waitUntil(service::isStoppedBySelf);
        // Without a purchase, the service leaves the foreground, stops itself and unsubscribes
        // from "notice", and it posts no alert.
        assertTrue(service.isForegroundStopped());
        assertFalse(FirebaseMessaging.getInstance().isSubscribed("notice"));
        assertNull(alert());
    }

    @Test
    public void paidAtTheLevelNotifiesTheProbabilityAtTheLocation() throws Exception {
        pay();
        FirebaseMessaging.getInstance().subscribeToTopic("notice");
        settings.setLastKnownLocation(64.8, -147.7);
        // With the same location and sample data, the test expects an alert at a level of 62 and
        // none at 63.
        settings.setProbability(62);
        runProbabilityService();

        Notification alert = alert();
        assertEquals("Aurora forecast : 62%", shadowOf(alert).getContentTitle());
        // Tapping the alert opens MainActivity through an activity PendingIntent, and the "notice"
        // subscription stays in place.
        Intent opens = shadowOf(alert.contentIntent).getSavedIntent();
        assertTrue(shadowOf(alert.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(FirebaseMessaging.getInstance().isSubscribed("notice"));
    }

    @Test
    public void paidBelowTheLevelNotifiesNothing() throws Exception {
        pay();
        settings.setLastKnownLocation(64.8, -147.7);
        settings.setProbability(63);
        runProbabilityService();
        assertNull(alert());
    }

    @Test
    public void paidWithoutAStoredLocationLogsAndStops() throws Exception {
        pay();
        // With no stored location, the service logs "Wrong location" under the "ProbabilityFore"
        // tag and posts no alert.
        runProbabilityService();
        assertTrue(ShadowLog.getLogsForTag("ProbabilityFore").stream()
                .anyMatch(log -> log.msg.equals("Wrong location")));
        assertNull(alert());
    }

    @Test
    public void probabilityServiceLogsEachIntent() {
        // The service receives two intents in a row. It logs at least four lines, which name both
        // actions.
        Robolectric.buildService(ProbabilityService.class).create()
                .withIntent(new Intent("first")).startCommand(0, 1)
                .withIntent(new Intent("second")).startCommand(0, 2);
        waitUntil(() -> ShadowLog.getLogsForTag("ProbabilityService").size() >= 4);
        String logs = ShadowLog.getLogsForTag("ProbabilityService").toString();
        assertTrue(logs, logs.contains("act=first") && logs.contains("act=second"));
    }
}
