package com.lannorix.auroraforecast;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lannorix.auroraforecast.dashboard.DashboardFragment;
import com.lannorix.auroraforecast.spaceweather.SolarWindFragment;
import com.lannorix.auroraforecast.sun.SunScrollFragment;
import com.lannorix.auroraforecast.tour.TourDebugFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The start: the app opened as its users would, with Robolectric as its host. It serves the sample
 * data through the outside servers' stand-in, grants the location permission at a device location,
 * launches MainActivity and, for each screen, prints its texts and saves a screenshot under
 * target/start. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.serveSampleData();
        TestSupport.deviceAt(69.65, 18.96);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        List<Class<? extends Fragment>> screens = Arrays.asList(DashboardFragment.class,
                SolarWindFragment.class, SunScrollFragment.class, TourDebugFragment.class);
        File folder = new File("target/start");
        folder.mkdirs();
        for (int i = 0; i < screens.size(); i++) {
            pager.setCurrentItem(i, false);
            TestSupport.idleFor(3000);
            System.out.println("== " + pager.getAdapter().getPageTitle(i));
            System.out.print(TestSupport.texts(TestSupport.screen(activity, screens.get(i)).getView()));

            View window = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(shot));
            File file = new File(folder, i + "-" + screens.get(i).getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(screenshot: " + file + ")");
        }
    }
}
