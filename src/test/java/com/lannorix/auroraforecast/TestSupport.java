package com.lannorix.auroraforecast;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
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
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import dataserver.DataServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests and the start: the data servers' stand-in on a copy of the sample data, the
 * stand-ins' and the app's state that outlives one test cleared, and waiting for the app.
 */
public final class TestSupport {

    /** Serves a fresh copy of stubs/data whose Kp table has a line for today (UTC), ending in 3-. */
    public static File serveSampleData() throws IOException {
        Path source = new File("stubs/data").toPath();
        Path dir = Files.createTempDirectory("data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = dir.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        String line = Time.utcTime("yyMMdd") + " 2o 2+ 3- 3o 2+ 2o 3+ 3-\n";
        Files.write(dir.resolve("www-app3.gfz-potsdam.de/kp_index/qlyymm.tab"),
                line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        serve(dir.toFile());
        return dir.toFile();
    }

    public static void serve(File root) {
        DataServer.serve(root);
        BillingClient.OWNED_PURCHASES.clear();
        FirebaseMessaging.getInstance().unsubscribeFromTopic("notice");
        LogUtil.sLog = true;
        try {
            Field instance = ImageVolleySingleton.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        fail("timed out");
    }

    /** Runs the main looper for a while, for what must not happen. */
    public static void idleFor(long millis) {
        for (long end = System.nanoTime() + millis * 1000000; System.nanoTime() < end; sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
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
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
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
