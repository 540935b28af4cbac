/*
 * Tests the space weather screens against served sample data. SolarWindFragment shows the newest
 * plasma row, saves it to solarwind_speed.txt and loads its chart images. A reply holding only the
 * header row must leave the screen and the file untouched. The sun page on pager page 2 saves one
 * png per name in SunScrollFragment.IMAGES_NAME. The last test checks that the help screen and two
 * help dialogs open.
 */
package com.lannorix.auroraforecast.spaceweather;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;

import com.lannorix.auroraforecast.AF4Application;
import com.lannorix.auroraforecast.MainActivity;
import com.lannorix.auroraforecast.R;
import com.lannorix.auroraforecast.TestSupport;
import com.lannorix.auroraforecast.sun.SunScrollFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.lannorix.auroraforecast.TestSupport.screen;
import static com.lannorix.auroraforecast.TestSupport.text;
import static com.lannorix.auroraforecast.TestSupport.texts;
import static com.lannorix.auroraforecast.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpaceWeatherTest {
    private File data;
    private AF4Application app;

    @Before
    public void setUp() throws Exception {
        data = TestSupport.serveSampleData();
        app = (AF4Application) RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the root view of the solar wind fragment of a freshly set-up MainActivity.
     */
    private static View solarWind() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return screen(activity, SolarWindFragment.class).getView();
    }

    /**
     * Treats an image as loaded once its ImageView holds any drawable.
     */
    private static boolean loaded(View root, int id) {
        return ((ImageView) root.findViewById(id)).getDrawable() != null;
    }

    @Test
    public void solarWindShowsTheNewestRowAndItsCharts() {
        View solar = solarWind();
        // The test waits for the speed because values arrive asynchronously. The other fields show
        // density, Bz and temperature from the same newest row.
        waitUntil(() -> text(solar, R.id.solar_speed).equals("420.1"));
        assertEquals("-4.10", text(solar, R.id.solar_bz));
        assertEquals("3.98", text(solar, R.id.solar_density));
        assertEquals("86120", text(solar, R.id.solar_temp));
        assertTrue(app.getFileStreamPath("solarwind_speed.txt").isFile());
        waitUntil(() -> loaded(solar, R.id.solarwind_chart) && loaded(solar, R.id.image_enlil_predict));

        ImageView chart = solar.findViewById(R.id.solarwind_chart);
        Drawable image = chart.getDrawable();
        // At most 400 px of width and no height limit, the chart fills the width and scales its
        // height to the image's aspect ratio. For example, an 800x600 image gives 400 * 600 / 800
        // = 300.
        chart.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
        assertEquals(400, chart.getMeasuredWidth());
        assertEquals(400 * image.getIntrinsicHeight() / image.getIntrinsicWidth(), chart.getMeasuredHeight());
    }

    @Test
    public void aReplyOfOnlyTheHeaderRowChangesNothing() throws Exception {
        // The plasma reply is replaced with just its header row before the screen opens.
        Files.write(new File(data, "services.swpc.noaa.gov/products/solar-wind/plasma-5-minute.json").toPath(),
                "[[\"time_tag\",\"density\",\"speed\",\"temperature\"]]".getBytes(StandardCharsets.UTF_8));
        View solar = solarWind();
        // The ENLIL image loading shows the screen did its fetches. The test idles another 1.5 s,
        // then checks that the speed is still empty and no file was written.
        waitUntil(() -> loaded(solar, R.id.image_enlil_predict));
        TestSupport.idleFor(1500);
        assertEquals("", text(solar, R.id.solar_speed));
        assertFalse(app.getFileStreamPath("solarwind_speed.txt").exists());
    }

    @Test
    public void sunScreenShowsAndSavesItsFifteenImages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        // The test waits until each name in IMAGES_NAME is saved as a png file, then until two of
        // the image views hold drawables.
        waitUntil(() -> {
            for (String name : SunScrollFragment.IMAGES_NAME) {
                if (!app.getFileStreamPath(name + ".png").isFile()) {
                    return false;
                }
            }
            return true;
        });
        View sun = screen(activity, SunScrollFragment.class).getView();
        waitUntil(() -> loaded(sun, R.id.aia_0171) && loaded(sun, R.id.lasco_c3));
    }

    @Test
    public void helpScreenAndHelpDialogsOpen() {
        // SolarWindHelpActivity shows text containing "solar wind".
        SolarWindHelpActivity help = Robolectric.buildActivity(SolarWindHelpActivity.class).setup().get();
        assertTrue(texts(help.getWindow().getDecorView()).contains("solar wind"));

        View solar = solarWind();
        // Each help button opens its own dialog. The wind help mentions "Bz" and the chart help
        // mentions "ACE".
        solar.findViewById(R.id.whatis_solarwind).performClick();
        Dialog wind = ShadowDialog.getLatestDialog();
        assertTrue(wind.isShowing() && texts(wind.getWindow().getDecorView()).contains("Bz"));
        solar.findViewById(R.id.whatis_solarchart).performClick();
        Dialog chart = ShadowDialog.getLatestDialog();
        assertTrue(chart.isShowing() && texts(chart.getWindow().getDecorView()).contains("ACE"));
    }
}
