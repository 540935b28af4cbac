/*
 * Robolectric tests of how the dashboard follows the subscription state. Without a purchase, the
 * test waits for the SKU details, checks the promotion and ad, and counts purchase flows started
 * by the switch and the button through BillingManager's log lines. With an owned purchase added
 * before launch, it waits for the snapshot state to become 1, then checks the alert controls, the
 * hidden ads, the notice subscription, the default values and the saving of a new probability
 * level.
 */
package com.lannorix.auroraforecast.billing;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lannorix.auroraforecast.AF4Application;
import com.lannorix.auroraforecast.MainActivity;
import com.lannorix.auroraforecast.R;
import com.lannorix.auroraforecast.TestSupport;
import com.lannorix.auroraforecast.dashboard.DashboardFragment;
import com.lannorix.auroraforecast.spaceweather.SolarWindFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static com.lannorix.auroraforecast.TestSupport.screen;
import static com.lannorix.auroraforecast.TestSupport.text;
import static com.lannorix.auroraforecast.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.serveSampleData();
    }

    private static long purchaseFlows() {
        // Each started purchase flow logs one such line, so the count equals the number of flows
        // started in this test.
        return ShadowLog.getLogsForTag("BillingManager").stream()
                .filter(log -> log.msg.startsWith("initiatePurchaseFlow : aurora_visible_prob_alert / subs")).count();
    }

    @Test
    public void unpaidShowsThePromotionWhoseControlsStartThePurchaseFlow() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dashboard's billing controls depend on the SKU details, which arrive only after the
        // billing setup and its query.
        waitUntil(() -> activity.getSku("aurora_visible_prob_alert") != null);
        View dashboard = screen(activity, DashboardFragment.class).getView();
        assertEquals(0, activity.getSnapshotState("aurora_visible_prob_alert"));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.alert_promotion).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.adViewDashBoard).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.alert_control).getVisibility());

        SwitchCompat alert = dashboard.findViewById(R.id.switch_alert_forecast);
        alert.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        alert.setChecked(true);
        // The switch starts the first flow, and the button below starts the second.
        waitUntil(() -> purchaseFlows() == 1);
        dashboard.findViewById(R.id.btn_alert_forecast).performClick();
        waitUntil(() -> purchaseFlows() == 2);

        // Gives any late reaction time to run; no purchase completed, so the promotion stays and
        // the notice topic remains unsubscribed.
        TestSupport.idleFor(200);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.alert_promotion).getVisibility());
        assertFalse(FirebaseMessaging.getInstance().isSubscribed("notice"));
    }

    @Test
    public void paidShowsTheAlertControlsThatSaveTheirValues() throws Exception {
        // The productId matches the alert sku, so MainActivity's purchase update sets its snapshot
        // state to 1; serve clears this list before the next test.
        BillingClient.OWNED_PURCHASES.add(new Purchase(
                "{\"orderId\":\"GPA.1\",\"productId\":\"aurora_visible_prob_alert\",\"purchaseTime\":1}", "sig"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.getSnapshotState("aurora_visible_prob_alert") == 1);
        View dashboard = screen(activity, DashboardFragment.class).getView();
        // The controls become visible only after the purchases have been replayed to the
        // dashboard, which can come after the state change.
        waitUntil(() -> dashboard.findViewById(R.id.alert_control).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dashboard.findViewById(R.id.alert_promotion).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.adViewDashBoard).getVisibility());
        assertEquals(View.GONE, screen(activity, SolarWindFragment.class).getView()
                .findViewById(R.id.adViewSolar).getVisibility());
        assertTrue(FirebaseMessaging.getInstance().isSubscribed("notice"));
        // With no saved values, the alert controls show these defaults.
        assertEquals("15:00", text(dashboard, R.id.btn_from));
        assertEquals("20:00", text(dashboard, R.id.btn_to));
        assertEquals("More than 37%", text(dashboard, R.id.btn_probability_level));

        dashboard.findViewById(R.id.btn_probability_level).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.picker_level);
        assertEquals(100, picker.getMaxValue());
        picker.setValue(55);
        dialog.findViewById(R.id.picker_level_set).performClick();
        waitUntil(() -> text(dashboard, R.id.btn_probability_level).equals("More than 55%"));
        // The chosen level is written to the shared settings store and not only shown on the
        // button.
        assertEquals(55, ((AF4Application) RuntimeEnvironment.getApplication()).getSettings().getProbability());
    }
}
