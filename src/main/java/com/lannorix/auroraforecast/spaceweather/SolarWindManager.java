/*
 * Supplies solar wind readings to a listener and two fixed chart images to NetworkImageViews
 * through the shared Volley ImageLoader. retrieveRealtimeSolarWind first reports whatever JSON the
 * cache file holds, then, once the last success time plus the refresh interval from the settings
 * has passed, starts a task that fetches the plasma and magnetic field feeds, merges their last
 * rows into one SolarWindPlasma, writes it to the same file and reports the file again. The Gson
 * passed in serializes that cache, so the listener should parse it with an equivalent instance.
 */
package com.lannorix.auroraforecast.spaceweather;

import android.content.Context;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.lannorix.auroraforecast.noaa.SolarWindPlasma;
import com.lannorix.auroraforecast.utils.AF4Settings;
import com.lannorix.auroraforecast.utils.AFThreadTask;
import com.lannorix.auroraforecast.utils.FileUtilAF;
import com.lannorix.auroraforecast.utils.INetworkUtil;
import com.lannorix.auroraforecast.utils.ImageVolleySingleton;
import com.lannorix.auroraforecast.utils.LogUtil;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class SolarWindManager {

    private final Gson mGson;
    private final ImageLoader mImageLoader;
    public SolarWindManager(Context context, Gson gson) {
        mImageLoader = ImageVolleySingleton.getInstance(context).getImageLoader();
        mGson = gson;
    }

    /**
     * Receives the cached JSON, which is null when the file could not be read, and again the
     * rewritten file after a successful network refresh.
     */
    interface ISolarManagerListener {
        void OnRealtimeSolarSpeed(String json);
    }

    public void retrieveSolarWindChart(NetworkImageView networkImageView) {
        networkImageView.setImageUrl("https://services.swpc.noaa.gov/images/ace-mag-swepam-24-hour.gif", mImageLoader);
    }

    public void retrieveEnlilChart(NetworkImageView networkImageView) {
        networkImageView.setImageUrl("https://services.swpc.noaa.gov/images/animations/enlil/latest.jpg", mImageLoader);
    }

    public void retrieveRealtimeSolarWind(final Context context,
                                          final AF4Settings settings,
                                          final INetworkUtil networkUtil,
                                          final ISolarManagerListener solarManagerListener) {


        String json = null;
        try {
            json = FileUtilAF.readFileAll(context, "solarwind_speed.txt");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Calling from finally means the listener is notified even when reading throws
            // IOException, in which case it gets null.
            if (solarManagerListener != null)
                solarManagerListener.OnRealtimeSolarSpeed(json);
        }



        final long lastSuccess = settings.getLastSuccessTime("SOLARWIND_SPEED");
        LogUtil.d("SolarWindManager", String.format("Refresh remaining : %b", lastSuccess + settings.getFrequencyTimeMillis("SOLARWIND_SPEED") < System.currentTimeMillis() ));

        // For example, with a last success at 1,000,000 ms and an interval of 300,000 ms, the
        // network is contacted only once the clock passes 1,300,000 ms; before that only the
        // cached value is reported.
        if (lastSuccess + settings.getFrequencyTimeMillis("SOLARWIND_SPEED") < System.currentTimeMillis()) {
            retrieveRealtimeSolarWindNetwork(context, settings, networkUtil, solarManagerListener);
        }
    }

    private void retrieveRealtimeSolarWindNetwork(final Context context,
                                                  final AF4Settings settings,
                                                  final INetworkUtil networkUtil,
                                                  final ISolarManagerListener solarManagerListener) {

        // The blocking RequestFuture.get calls inside must not run on the thread where Volley
        // delivers responses, or they would wait forever.
        AFThreadTask.execute(new Callable<String>() {
            @Override
            public String call() {
                String plasmaJson = null;
                String magJson = null;
                boolean retVal = false;

                RequestFuture<String> future = RequestFuture.newFuture();
                StringRequest request = new StringRequest("https://services.swpc.noaa.gov/products/solar-wind/plasma-5-minute.json", future, future);
                // Both requests are queued before either result is awaited, so the two downloads
                // run at the same time.
                networkUtil.add(request);

                RequestFuture<String> future2 = RequestFuture.newFuture();
                StringRequest request2 = new StringRequest("https://services.swpc.noaa.gov/products/solar-wind/mag-5-minute.json", future2, future2);
                networkUtil.add(request2);
                try {
                    // Waits with no timeout; a failed request surfaces as ExecutionException and
                    // skips parsing and writing.
                    plasmaJson = future.get();
                    magJson = future2.get();

                    // Each feed is parsed as an array of string rows, with fields read by
                    // position.
                    String[][] arr2D_plasma = mGson.fromJson(plasmaJson, String[][].class);
                    String[][] arr2D_mag = mGson.fromJson(magJson, String[][].class);

                    // Requires at least two rows in each feed, so a feed holding only its first
                    // row is never used; with three rows, index 2 is taken.
                    if (arr2D_plasma.length - 1 > 0 && arr2D_mag.length - 1 > 0) {
                        String[] newest_plasma = arr2D_plasma[arr2D_plasma.length - 1];
                        String[] newest_mag = arr2D_mag[arr2D_mag.length - 1];
                        String json = null;

                        SolarWindPlasma plasma = new SolarWindPlasma();
                        // The time comes from the plasma row only, and column 0 of the magnetic
                        // row is not read.
                        plasma.time_tag = newest_plasma[0];

                        // Plasma columns 1 to 3 hold density, speed and temperature, and magnetic
                        // columns 1 to 6 hold the GSM components, angles and total field.
                        plasma.density = newest_plasma[1];
                        plasma.speed = newest_plasma[2];
                        plasma.temperature = newest_plasma[3];

                        plasma.bx_gsm = newest_mag[1];
                        plasma.by_gsm = newest_mag[2];
                        plasma.bz_gsm = newest_mag[3];
                        plasma.lon_gsm = newest_mag[4];
                        plasma.lat_gsm = newest_mag[5];
                        plasma.bt = newest_mag[6];

                        json = mGson.toJson(plasma, SolarWindPlasma.class);
                        // retVal turns true only when the write reports success; every earlier
                        // exit leaves it false.
                        retVal = FileUtilAF.writeFile(context, "solarwind_speed.txt", json);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();

                }

                String json = null;
                try {
                    // Rereading the file rather than passing the merged JSON directly means the
                    // listener receives exactly what was stored.
                    json = FileUtilAF.readFileAll(context, "solarwind_speed.txt");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (solarManagerListener != null && retVal)
                        solarManagerListener.OnRealtimeSolarSpeed(json);
                }

                // The result travels only through the listener, so the task's return value carries
                // nothing.
                return null;
            }
        });
    }
}
