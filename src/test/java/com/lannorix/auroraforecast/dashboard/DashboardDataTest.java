/*
 * Robolectric tests that start MainActivity against the sample data served by TestSupport and
 * check the dashboard screen. They cover the current Kp text and the line saved to kp_3_hours.txt,
 * the rules DashboardManager.generateCurrentKp applies to a Kp line, the ovation image and its
 * hemisphere toggle, the long-term forecast list, and the Kp help dialog. Each call to dashboard()
 * builds a fresh activity. A value can carry from one activity to the next within a test only
 * through app files and settings.
 */
package com.lannorix.auroraforecast.dashboard;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lannorix.auroraforecast.AF4Application;
import com.lannorix.auroraforecast.MainActivity;
import com.lannorix.auroraforecast.R;
import com.lannorix.auroraforecast.TestSupport;
import com.lannorix.auroraforecast.noaa.CurrentKp;
import com.lannorix.auroraforecast.utils.FileUtilAF;
import com.lannorix.auroraforecast.utils.Time;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DashboardDataTest {
    private AF4Application app;

    @Before
    public void setUp() throws Exception {
        // Sample data is served before each test; the cast to AF4Application gives access to
        // getSettings.
        TestSupport.serveSampleData();
        app = (AF4Application) RuntimeEnvironment.getApplication();
    }

    /**
     * setup() takes the activity through its lifecycle to resumed, then the DashboardFragment root
     * view is returned. Its data arrives later, so callers wait on it with waitUntil.
     */
    private static View dashboard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return screen(activity, DashboardFragment.class).getView();
    }

    @Test
    public void currentKpComesFromTheServedTableThenFromTheSavedLineForTenMinutes() throws Exception {
        View first = dashboard();
        // With no saved line, the first activity shows 2.66 from the served table and writes a
        // line that starts with today's UTC date as yyMMdd followed by a space.
        waitUntil(() -> text(first, R.id.current_kp).equals("Kp index : 2.66"));
        assertTrue(FileUtilAF.readFileAll(app, "kp_3_hours.txt").startsWith(Time.utcTime("yyMMdd") + " "));

        // A line dated today is written by hand, with eight values ending in "4+". The second
        // activity then shows 4.33 from that value instead of the served 2.66.
        String saved = Time.utcTime("yyMMdd") + " 1 1 1 1 1 1 1 4+";
        FileUtilAF.writeFile(app, "kp_3_hours.txt", saved);
        View second = dashboard();
        waitUntil(() -> text(second, R.id.current_kp).equals("Kp index : 4.33"));
        // After a second of idling, both the text and the saved line are still unchanged, so the
        // second activity did not replace the file from the served table.
        TestSupport.idleFor(1000);
        assertEquals("Kp index : 4.33", text(second, R.id.current_kp));
        assertEquals(saved, FileUtilAF.readFileAll(app, "kp_3_hours.txt"));
    }

    @Test
    public void kpLineRules() {
        DashboardManager manager = new DashboardManager(app, new Gson());
        assertEquals(3f, manager.generateCurrentKp("261218 2o 3").currentKpIdx, 1e-6);
        assertEquals(2.66f, manager.generateCurrentKp("261218 3-").currentKpIdx, 1e-6);
        assertEquals(3.33f, manager.generateCurrentKp("261218 3+").currentKpIdx, 1e-6);
        assertEquals(3f, manager.generateCurrentKp("261218 3o").currentKpIdx, 1e-6);
        // Leading and trailing spaces do not shift the fields: the date is still the first token.
        // With eleven values the result is 8, the eighth value, not the last one.
        CurrentKp wide = manager.generateCurrentKp(" 261218 1 2 3 4 5 6 7 8 9 10 11 ");
        assertEquals("261218", wide.today);
        assertEquals(8f, wide.currentKpIdx, 1e-6);
        // A line with a date and no values, or an empty line, gives null instead of a CurrentKp.
        assertNull(manager.generateCurrentKp("261218"));
        assertNull(manager.generateCurrentKp(""));
    }

    @Test
    public void ovationImageIsShownSavedAndItsHemisphereSwitchedAndRemembered() {
        View first = dashboard();
        ImageView ovation = first.findViewById(R.id.niv_north);
        // The wait ends only when ovation-north.jpg is saved and the image view holds a drawable.
        waitUntil(() -> app.getFileStreamPath("ovation-north.jpg").isFile() && ovation.getDrawable() != null);
        assertEquals("Northern hemisphere", text(first, R.id.switch_hemi_toggle));

        // One click switches the label, keeps the image visible, saves ovation-south.jpg and
        // stores hemisphere 1 in settings.
        first.findViewById(R.id.switch_hemi_toggle).performClick();
        waitUntil(() -> text(first, R.id.switch_hemi_toggle).equals("Southern hemisphere"));
        assertEquals(View.VISIBLE, ovation.getVisibility());
        assertTrue(app.getFileStreamPath("ovation-south.jpg").isFile());
        assertEquals(1, app.getSettings().getHemi());

        // A new activity reads the stored hemisphere and opens on the southern view.
        assertEquals("Southern hemisphere", text(dashboard(), R.id.switch_hemi_toggle));
    }

    @Test
    public void longTermForecastRowsAndTheAuroraSummaryArrive() {
        View dashboard = dashboard();
        ListView list = dashboard.findViewById(R.id.listview_long_term_forecast);
        // The list fills asynchronously, and the sample data yields eight rows. Row 3 shows the
        // time and northern value from that data.
        waitUntil(() -> list.getAdapter().getCount() == 8);
        ListAdapter rows = list.getAdapter();
        View row = rows.getView(3, null, list);
        assertEquals("2026-12-16 18:00:00", text(row, R.id.tv_time));
        assertEquals("4", text(row, R.id.tv_north_Gw));
        assertEquals(View.GONE, dashboard.findViewById(R.id.empty_switch_long_term_forecast).getVisibility());

        // The aurora summary has no view checked here, so the test waits for the "gf" line logged
        // under the DashboardManager tag.
        waitUntil(() -> ShadowLog.getLogsForTag("DashboardManager").stream()
                .anyMatch(log -> log.msg.equals("gf : GF {date='2026-12-17', kp=4, type=1}")));
    }

    @Test
    public void whatIsKpOpensItsHelp() {
        // The Kp help opens as a dialog whose text mentions "Kp index".
        dashboard().findViewById(R.id.whatis_kp).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertTrue(TestSupport.texts(help.getWindow().getDecorView()).contains("Kp index"));
    }
}
