/*
 * Fetches aurora data over the network and turns it into values and files for the dashboard: a Kp
 * line cached in kp_3_hours.txt, hemisphere forecast images saved under names the caller gives, a
 * probability read from one pixel of a nowcast map, and a long-term Kp list. Caching is driven by
 * AF4Settings: a source is refetched only once its last success time plus its frequency lies in
 * the past, and that time is stamped only after the new data has been saved. Results come back
 * through the nested listener interfaces, from Volley callbacks or from work handed to
 * AFThreadTask. generateCurrentKp parses the cached Kp line that retrieveCurrentKp reports.
 */
package com.lannorix.auroraforecast.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.lannorix.auroraforecast.noaa.AuroraSummary;
import com.lannorix.auroraforecast.noaa.CurrentKp;
import com.lannorix.auroraforecast.noaa.NoaaPlanetaryKIndexForecast;
import com.lannorix.auroraforecast.utils.AF4Settings;
import com.lannorix.auroraforecast.utils.AFThreadTask;
import com.lannorix.auroraforecast.utils.FileUtilAF;
import com.lannorix.auroraforecast.utils.INetworkUtil;
import com.lannorix.auroraforecast.utils.ImageVolleySingleton;
import com.lannorix.auroraforecast.utils.LogUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

/**
 * Dashboard Manager handle image manipulation and network retrieving.
 * Business logic included.
 */
public class DashboardManager {

    private static final String TAG = DashboardManager.class.getSimpleName();

    /**
     * Comes from the shared ImageVolleySingleton, so image requests here share its loader and
     * whatever cache it keeps.
     */
    private final ImageLoader mImageLoader;
    /**
     * Used by retrieveZippedAuroraSummary and retrieveLongtermForecast to turn response bodies
     * into objects.
     */
    private final Gson mGson;

    /**
     * Group 1 captures a "YYYY-MM-DD HH:MM" stamp; groups 2 and 3 capture the two
     * whitespace-separated integers after it. Leading digits of month, day, hour and minute are
     * limited to 0-1, 0-3, 0-2 and 0-5.
     */
    static final Pattern SHORT_FORECAST_PATTERN = Pattern.compile("(\\d{4}-[01]\\d-[0-3]\\d\\s[0-2]\\d:[0-5]\\d)\\s+(\\d+)\\s+(\\d+)");

    public DashboardManager(Context context, Gson gson) {
        this.mImageLoader = ImageVolleySingleton.getInstance(context).getImageLoader();
        this.mGson = gson;
    }


    /**
     * Splits a whitespace-separated Kp line into its date (first field) and one Kp token, and
     * returns null when the line is null, empty or has fewer than two fields.
     */
    public CurrentKp generateCurrentKp(String content) {
        if (content == null || content.isEmpty()) {
            return null;
        }
        final String[] fields = content.trim().split("\\s+");
        if (fields == null || fields.length < 2) {
            return null;
        }

        CurrentKp result = new CurrentKp();
        result.today = fields[0];

        // Takes the last field, but never beyond index 8, so columns after the ninth are ignored.
        // With 12 fields this reads fields[8]; with 5 fields it reads fields[4].
        int index = fields.length - 1;
        index = Math.min(index, 8);
        result.rawCurrentKpIdx = fields[index];

        // A one-character token must be a digit, or parseInt throws NumberFormatException. A
        // two-character token is a digit plus a suffix, so "5-" gives 5 - 0.34 and "5+" gives 5 +
        // 0.33, while any other suffix keeps the plain digit. Tokens of other lengths leave
        // currentKpIdx at its default.
        if (result.rawCurrentKpIdx.length() == 1) {
            result.currentKpIdx = Integer.parseInt(result.rawCurrentKpIdx);
        } else if (result.rawCurrentKpIdx.length() == 2) {
            result.currentKpIdx = result.rawCurrentKpIdx.charAt(0) - '0';
            switch (result.rawCurrentKpIdx.charAt(1)) {
                case '-':
                    result.currentKpIdx -= 0.34;
                    break;
                case '+':
                    result.currentKpIdx += 0.33;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * When the last success for settingTag is older than its frequency, the image is fetched from
     * url and saved as the private file local. Otherwise the saved file is decoded instead. Either
     * way the listener receives local together with the bitmap, or null on failure.
     */
    public void retrieve30MinForecastImage(final Context context,
                                           final AF4Settings settings,
                                           final String settingTag,
                                           final String url,
                                           final String local,
                                           final IDashboardManagerHemiImageChangeListener dashboardManagerListener) {

        final long timeMillis = settings.getLastSuccessTime(settingTag);
        LogUtil.d(TAG, String.format("Retrieve30MinForecastImage remaining : %d", (timeMillis + settings.getFrequencyTimeMillis(settingTag) - System.currentTimeMillis())));
        // With a frequency of 30 minutes and a last success 40 minutes ago, the sum lies in the
        // past and the network branch runs. At 10 minutes ago the local file is used.
        if (timeMillis + settings.getFrequencyTimeMillis(settingTag) < System.currentTimeMillis()) {
            LogUtil.d(TAG, String.format("Retrieve30MinForecastImage retrieve from server : %s", settingTag));
            mImageLoader.get(url, new ImageLoader.ImageListener() {

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    final Bitmap bm = response.getBitmap();
                    LogUtil.d(TAG, String.format("Retrieve30MinForecastImage onResponse from server : %s", url));
                    // Volley's ImageLoader can call onResponse at once with a null bitmap before
                    // the download finishes, so only a non-null bitmap is handled.
                    if (bm != null) {
                        // Saving and stamping the success time happen only when a listener exists.
                        // Without one the image is discarded and the next call fetches it again.
                        if (dashboardManagerListener != null) {
                            dashboardManagerListener.OnForecastOvationImage(local, bm);
                            FileOutputStream out;
                            try {
                                out = context.openFileOutput(local, Context.MODE_PRIVATE);
                                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.close();
                                // Stamped only after the JPEG is written, so a failed write keeps
                                // the old time and the next call retries the network.
                                settings.setLastSuccessTime(settingTag, System.currentTimeMillis());
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtil.e(TAG, "Retrieve30MinForecastImage error : " + local, error);
                    if (dashboardManagerListener != null) {
                        dashboardManagerListener.OnForecastOvationImage(local, null);
                    }
                }
            });
        } else {
            // The cached file is decoded inside AFThreadTask.execute, and the listener is called
            // from there rather than from a Volley callback.
            AFThreadTask.execute(new Callable<String>() {
                @Override
                public String call() {
                    try {
                        LogUtil.d(TAG, String.format("Retrieve30MinForecastImage load local : %s", settingTag));
                        // If the file exists but cannot be decoded, decodeStream returns null and
                        // the size log throws NullPointerException, which the IOException catch
                        // does not handle.
                        FileInputStream in = context.openFileInput(local);
                        Bitmap bmap = BitmapFactory.decodeStream(in);
                        in.close();
                        LogUtil.d(TAG, String.format("Retrieve30MinForecastImage load local : %d x %d", bmap.getHeight(), bmap.getWidth()));
                        dashboardManagerListener.OnForecastOvationImage(local, bmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                        LogUtil.e(TAG, "Retrieve30MinForecastImage error : " + local, e);
                        dashboardManagerListener.OnForecastOvationImage(local, null);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Reports the cached Kp line to the listener right away, possibly as null, and then, if the
     * cache is stale, starts a network refresh that reports a second time. A listener can
     * therefore be called twice for one call.
     */
    public void retrieveCurrentKp(final Context context, final AF4Settings settings,
                                  final INetworkUtil networkUtil,
                                  final String localTimeTag,
                                  final ICurrentKpListener currentKpListener) {
        String result;
        try {
            result = FileUtilAF.readFileAll(context, "kp_3_hours.txt");
        } catch (IOException ex) {
            ex.printStackTrace();
            result = null;
        } catch (RuntimeException | Error ex) {
            if (currentKpListener != null) {
                currentKpListener.OnCurrentKpReceived(null);
            }
            throw ex;
        }
        if (currentKpListener != null) {
            currentKpListener.OnCurrentKpReceived(result);
        }

        final long timeMillis = settings.getLastSuccessTime("KP_3_HOURS");
        LogUtil.d(TAG, String.format("Refresh remaining : %d", (timeMillis + settings.getFrequencyTimeMillis("KP_3_HOURS") - System.currentTimeMillis())));

        if (timeMillis + settings.getFrequencyTimeMillis("KP_3_HOURS") < System.currentTimeMillis()) {

            retrieveCurrentKpNetwork(context, settings, networkUtil, localTimeTag, currentKpListener);
        }
    }

    /**
     * Downloads the Kp table inside AFThreadTask.execute, blocking on a RequestFuture, keeps the
     * first line that starts with localTimeTag, and then re-reads and reports the cached file
     * whether or not the download succeeded.
     */
    private void retrieveCurrentKpNetwork(final Context context, final AF4Settings settings,
                                          final INetworkUtil networkUtil,
                                          final String localTimeTag,
                                          final ICurrentKpListener currentKpListener) {
        AFThreadTask.execute(new Callable<String>() {
            @Override
            public String call() {
                String url = "http://www-app3.gfz-potsdam.de/kp_index/qlyymm.tab";
                RequestFuture<String> requestFuture = RequestFuture.newFuture();
                StringRequest stringRequest = new StringRequest(url, requestFuture, requestFuture);
                networkUtil.add(stringRequest);

                try {
                    // Blocks until Volley delivers the body or fails. A failure surfaces as
                    // ExecutionException and skips straight to the re-read below.
                    String response = requestFuture.get();

                    Scanner scanner = new Scanner(response);
                    try {
                        while (scanner.hasNextLine()) {
                            String line = scanner.nextLine();
                            if (line == null || line.isEmpty()) {
                                continue;
                            }
                            line = line.trim();
                            // Only the first matching trimmed line is written, replacing the file,
                            // and the success time is set only then. If no line matches, the old
                            // cache and old time stay, so the next retrieveCurrentKp tries again.
                            if (line.startsWith(localTimeTag)) {
                                FileUtilAF.writeFile(context, "kp_3_hours.txt", line);
                                settings.setLastSuccessTime("KP_3_HOURS", System.currentTimeMillis());
                                break;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }finally {
                        scanner.close();
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Reads the file even after a failed download, so the listener then gets the
                // previously cached line, or null if none exists.
                String result;
                try {
                    result = FileUtilAF.readFileAll(context, "kp_3_hours.txt");
                } catch (IOException ex) {
                    ex.printStackTrace();
                    result = null;
                } catch (RuntimeException | Error ex) {
                    if (currentKpListener != null) {
                        currentKpListener.OnCurrentKpReceived(null);
                    }
                    throw ex;
                }
                if (currentKpListener != null) {
                    currentKpListener.OnCurrentKpReceived(result);
                }
                return null;
            }
        });
    }


    /**
     * Downloads the nowcast probability map, reads the pixel under the given location, saves a
     * marked copy as nowcast_probability.png and passes the pixel's blue channel to the listener.
     * No error listener is set, so a failed download produces no callback.
     */
    public void retrieveProbabilityMap(final Context context, final AF4Settings settings,
                                       final INetworkUtil networkUtil,
                                       final Location location, final IDashboardManagerListener dashboardManagerListener) {
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        final String url = "http://www.aurora-data.example/AuroraForecast/data/aurora-nowcast-probability.png";


        final ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override

            public void onResponse(Bitmap bitmap) {
                // handle the image data here - in this case, save it to a file
                if (bitmap != null) {
                    try {

                        // Offsets from the image centre, in pixels of 0.3515625 degrees
                        final int lat_offset = (int) (latitude / 0.3515625);
                        // The int casts truncate toward zero. Latitude 64.0 gives 182 and
                        // longitude -21.9 gives -62, so on a 1024 x 512 map the sampled pixel is x
                        // = 512 - 62 = 450 and y = 256 - 182 = 74.
                        final int lon_offset = (int) ((longitude) / 0.3515625);
                        LogUtil.d(TAG, String.format("lat_offset, lon_offset %d x %d", lat_offset, lon_offset));

                        final int width = bitmap.getWidth();
                        final int height = bitmap.getHeight();
                        final int lon_offset_modified = width / 2 + lon_offset;
                        // Latitude is subtracted because bitmap rows grow downward while latitude
                        // grows northward.
                        final int lat_offset_modified = height / 2 - lat_offset;

                        LogUtil.d(TAG, String.format("width, height %d x %d", width, height));

                        LogUtil.d(TAG, String.format("latitude, longitude %f x %f", latitude, longitude));
                        LogUtil.d(TAG, String.format("lat_offset, lon_offset %d x %d", lat_offset_modified, lon_offset_modified));
                        // A location that maps outside the bitmap makes getPixel throw. The catch
                        // below logs it and the listener is not called.
                        final int pixel = bitmap.getPixel(lon_offset_modified, lat_offset_modified);
                        // Android packs pixels as ARGB. Only the lowest byte, blue, is passed to the
                        // listener as the probability value.
                        final int blue = pixel & 0xff;
                        final int green = pixel >> 8 & 0xff;
                        final int red = pixel >> 16 & 0xff;
                        final int alpha = pixel >> 24 & 0xff;
                        LogUtil.d(TAG, String.format("probability %d/%d/%d/%d", blue, green, red, alpha));

                        // copy(..., true) yields a mutable bitmap, which setPixel requires. The
                        // sampled point is marked red and the top-left corner yellow in the saved
                        // file.
                        final Bitmap result = bitmap.copy(bitmap.getConfig(), true);
                        result.setPixel(lon_offset_modified, lat_offset_modified, Color.RED);
                        result.setPixel(0, 0, Color.YELLOW);

                        FileOutputStream out;
                        out = context.openFileOutput("nowcast_probability.png", Context.MODE_PRIVATE);
                        result.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                        if (dashboardManagerListener != null) {
                            // Reached only after the PNG is written, so a failure while saving
                            // also skips the callback.
                            dashboardManagerListener.OnNowAuroraCast(blue);
                        }
                        result.recycle();
                        bitmap.recycle();
                    } catch (Exception e) {
                        LogUtil.e(TAG, "could not save image to private space", e);
                    }
                    LogUtil.d(TAG, "Image download completed.");
                }

            }
        }, 0, 0, null, null, null);
        networkUtil.add(imageRequest);


    }

    /**
     * Fetches the aurora summary as text, parses it with Gson into an AuroraSummary and, when
     * logging is on, logs each geomagnetic forecast entry. Any failure is only printed.
     */
    public void retrieveZippedAuroraSummary(final Context context,
                                            final AF4Settings settings,
                                            final INetworkUtil networkUtil,
                                            final IDashboardManagerListener dashboardManagerListener) {
        AFThreadTask.execute(new Callable<String>() {
            @Override
            public String call() {
                String url = "http://www.aurora-data.example/AuroraForecast/data/aurora_summary.gz";
                RequestFuture<String> requestFuture = RequestFuture.newFuture();
                StringRequest stringRequest = new StringRequest(url, requestFuture, requestFuture);
                networkUtil.add(stringRequest);
                try {
                    String response = requestFuture.get();

                    AuroraSummary result = mGson.fromJson(response, AuroraSummary.class);

                    if (LogUtil.sLog) {
                        for (AuroraSummary.GeomagneticForecast geomagneticForecast : result.gf) {
                            LogUtil.d(TAG, "gf : " + geomagneticForecast.toString());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        });
    }

    /**
     * Fetches the long-term Kp forecast on a background thread and hands its entries to the
     * listener; a failed request or reply is only printed.
     */
    public void retrieveLongtermForecast(final INetworkUtil networkUtil,
                                         final ILongForecastListener longForecastListener) {
        AFThreadTask.execute(new Callable<String>() {
            @Override
            public String call() {
                String url = "https://services.swpc.noaa.gov/products/noaa-planetary-k-index-forecast.json";
                RequestFuture<String> requestFuture = RequestFuture.newFuture();
                StringRequest stringRequest = new StringRequest(url, requestFuture, requestFuture);
                networkUtil.add(stringRequest);
                try {
                    String response = requestFuture.get();

                    // A body that parses to null gives no callback. Arrays.asList gives the
                    // listener a fixed-size list backed by the parsed array.
                    NoaaPlanetaryKIndexForecast[] forecast = mGson.fromJson(response, NoaaPlanetaryKIndexForecast[].class);
                    if (longForecastListener != null && forecast != null) {
                        longForecastListener.OnLongForecastReceived(Arrays.asList(forecast));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        });
    }

    /**
     * Subscribes this install to the FCM topic "notice" and fetches the instance ID. Both outcomes
     * are only logged, and the token itself is not stored or sent anywhere here.
     */
    public void registerFcmTopic() {
        LogUtil.d(TAG, "registerFcmTopic");
        FirebaseMessaging.getInstance().subscribeToTopic("notice")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        final String msg = task.isSuccessful() ? "Fcm success to register notice" : "Fcm failed to register notice";
                        LogUtil.d(TAG, msg);
                    }
                });

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            LogUtil.w(TAG, "Fcm getInstanceId failed", task.getException());
                            return;
                        }

                        LogUtil.d(TAG, "Fcm token received");
                    }
                });


    }

    /**
     * Unsubscribes from the same "notice" topic that registerFcmTopic joins, logging only whether
     * the task succeeded.
     */
    public void unregisterFcmTopic() {
        LogUtil.d(TAG, "unregisterFcmTopic");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("notice")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String msg = task.isSuccessful() ? "Fcm success to register notice" : "Fcm failed to register notice";
                        LogUtil.d(TAG, msg);
                    }
                });
    }

    /**
     * Receives the local file name passed to retrieve30MinForecastImage as a key, with the decoded
     * bitmap, or null on a failed download or read.
     */
    public interface IDashboardManagerHemiImageChangeListener {
        void OnForecastOvationImage(final String local, final Bitmap forecast);
    }

    /**
     * Receives the blue channel, 0 to 255, of the pixel sampled in retrieveProbabilityMap.
     */
    public interface IDashboardManagerListener {
        void OnNowAuroraCast(int intPixel);
    }

    /**
     * Receives the raw cached Kp line, suited to generateCurrentKp, or null when the cache could
     * not be read.
     */
    public interface ICurrentKpListener {
        void OnCurrentKpReceived(final String currentKp);
    }

    public interface ILongForecastListener {
        void OnLongForecastReceived(List<NoaaPlanetaryKIndexForecast> forecast);
    }

}
