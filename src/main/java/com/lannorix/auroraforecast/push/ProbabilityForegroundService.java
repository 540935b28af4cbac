/*
 * Runs as a short-lived foreground service that checks the user's purchases. With a valid
 * purchase, it samples an aurora probability image at the last known location and posts an alert
 * when the value reaches the user's threshold. onStartCommand posts the ongoing notice and starts
 * the purchase query through BillingManager. onPurchasesUpdated then either fetches the image or
 * unsubscribes from the "notice" topic. Each path through onPurchasesUpdated sends message 1 to
 * mHandler, which stops the service; several stop messages can be queued, and the first one
 * handled clears the rest.
 */
package com.lannorix.auroraforecast.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lannorix.auroraforecast.AF4Application;
import com.lannorix.auroraforecast.MainActivity;
import com.lannorix.auroraforecast.R;
import com.lannorix.auroraforecast.billing.BillingManager;
import com.lannorix.auroraforecast.utils.AF4Settings;
import com.lannorix.auroraforecast.utils.INetworkUtil;
import com.lannorix.auroraforecast.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ProbabilityForegroundService extends Service implements BillingManager.BillingUpdatesListener {

    private static final String TAG = "ProbabilityFore";

    /**
     * ID of the ongoing "Retrieving forecast data" notice passed to startForeground. It differs
     * from the 10011 used for alerts, so stopForeground(true) removes only this notice.
     */
    private int ONGOING_NOTIFICATION_ID = 1001;

    public ProbabilityForegroundService() {
    }

    /**
     * Bound to the looper of the thread that constructs the service, so a stop is carried out
     * there whichever callback sends it. Message 1 is the only one acted on: it drops every
     * pending message, including the 5-second fallback, then removes the ongoing notice and stops
     * the service.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "handleMessage : " + msg.what + " / " + msg.arg1);
            if (msg.what == 1) {
                mHandler.removeCallbacksAndMessages(null);
                stopForeground(true);
                stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "--------------------------- onDestroy");
        // Clears any queued stop messages so none are handled after destruction, and releases the
        // BillingManager if onStartCommand created one.
        mHandler.removeCallbacksAndMessages(null);
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogUtil.d(TAG, "--------------------------- onStartCommand");

        Notification notification = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setContentTitle(getText(R.string.app_name))
                .setContentText("Retrieving forecast data")
                .setSmallIcon(R.drawable.ic_custom_notification_trans)
                .setColor(ContextCompat.getColor(this.getApplicationContext(), R.color.colorAccent))
                .build();

        // On API 26 and later the channel must exist before startForeground posts a notice on that
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupChannels((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        }

        // Runs before any billing work, to meet the deadline that startForegroundService sets.
        startForeground(ONGOING_NOTIFICATION_ID, notification);

        // This service is registered as the listener, so the billing callbacks below carry the
        // work on. A new BillingManager is made on each start command.
        mBillingManager = new BillingManager(this, this);
        mBillingManager.queryPurchases();
        return START_STICKY_COMPATIBILITY;
    }

    // === Business logic

    public AF4Application getAF4Application() {
        return (AF4Application)getApplication();
    }

    public AF4Settings getSettings() {
        AF4Application app = getAF4Application();
        if (app != null) {
            return app.getSettings();
        }
        return null;
    }

    public INetworkUtil getNetworkUtil() {
        AF4Application app = getAF4Application();
        if (app != null) {
            return app.getNetworkUtil();
        }
        return null;
    }

    /**
     * Returns false without sending a request when settings are missing or the stored location is
     * rejected. It returns true once the image request is queued. The sampled result arrives later
     * on the listeners, and both of them end with a stop message.
     */
    private boolean retrieveProbability() {
        AF4Settings settings = getSettings();
        if (settings == null) {
            LogUtil.w(TAG, "Setting is null");
            return false;
        }

        Location location = settings.getLastKnownLocation();
        // A value above 720 in either coordinate is rejected as a wrong location.
        if (!(location.getLongitude() > 720.0) && !(location.getLatitude() > 720.0)) {
            // Success!
            final int notify = settings.getProbability();
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // Width and height limits of 0 keep the image at full size, which the pixel arithmetic
            // below depends on.
            ImageRequest imageRequest = new ImageRequest("http://www.forecast-data.example/AuroraForecast/data/aurora-nowcast-probability.png",
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            if (response == null) {
                                LogUtil.d(TAG, "No response...");
                                mHandler.sendEmptyMessage(1);
                                return;
                            }

                            try {
                                // Each coordinate is divided by a fixed step and truncated toward
                                // zero, so latitude 64.0 gives 182 and longitude -21.0 gives -59.
                                int lat_offset = (int)(latitude / 0.3515625);
                                int lon_offset = (int)(longitude / 0.3515625);
                                LogUtil.d(TAG, String.format("lat_offset, lon_offset %d x %d", lat_offset, lon_offset));

                                int w = response.getWidth();
                                int h = response.getHeight();

                                // The image centre stands for latitude 0 and longitude 0, with
                                // east to the right and north up. For a 1024x512 image the example
                                // above samples x 453 and y 74. A point outside the image makes
                                // getPixel throw, which the catch below logs.
                                int x_offset = w / 2 + lon_offset;
                                int y_offset = h / 2 - lat_offset;
                                LogUtil.d(TAG, String.format("width, height %d x %d", w, h));
                                LogUtil.d(TAG, String.format("latitude, longitude %f x %f", latitude, longitude));
                                LogUtil.d(TAG, String.format("lat_offset, lon_offset %d x %d", y_offset, x_offset));
                                int color = response.getPixel(x_offset, y_offset);
                                // The pixel is a packed ARGB int, and the probability is its
                                // lowest (blue) byte, from 0 to 255. Alpha uses >>> so that
                                // 0xFF000000 yields 255 rather than the -1 a signed shift would
                                // give.
                                int probability = color & 0x000000FF;
                                int green = (color & 0x0000FF00) >> 8;
                                int red = (color & 0x00FF0000) >> 16;
                                int alpha = (color & 0xFF000000) >>> 24;
                                LogUtil.d(TAG, String.format("probability %d/%d/%d/%d", probability, green, red, alpha));

                                // Alerts when the threshold is at or below the sampled value. A
                                // threshold of 30 notifies for 45 but not for 29.
                                if (notify <= probability) {
                                    NotificationManager notiManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        setupChannels(notiManager);
                                    }
                                    notifyProbabilityNotice(notiManager, probability);
                                }

                            } catch (Exception e) {
                                LogUtil.e(TAG, "Failed to fetch probability information", e);
                                e.printStackTrace();
                            } finally {
                                // Runs whether sampling succeeded or threw, so every delivered
                                // response ends the service without waiting for the 5-second
                                // fallback.
                                mHandler.sendEmptyMessage(1);
                            }
                        }
                    },   // on success
                    0, // max width
                    0, // max height
                    null,
                    null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        LogUtil.e(TAG, "Failed to fetch probability information", error);
                        // A failed fetch also stops the service right away.
                        mHandler.sendEmptyMessage(1);
                        }
                    });
            getNetworkUtil().add(imageRequest);
            return true;
        } else {
            // Failure!
            LogUtil.w(TAG, "Wrong location");
            return false;
        }
    }

    /**
     * Creates the channel under the default channel id with low importance. Calling this again
     * with an existing id does not add a second channel, so it can run before each notice.
     */
    private void setupChannels(NotificationManager notificationManager) {
        CharSequence adminChannelName = getString(R.string.default_notification_channel_name);
        String adminChannelDescription = getString(R.string.notifications_admin_channel_description);

        NotificationChannel adminChannel;
        adminChannel = new NotificationChannel(getString(R.string.default_notification_channel_id), adminChannelName, NotificationManager.IMPORTANCE_LOW);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.enableVibration(true);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(adminChannel);
        }
    }

    /**
     * Tapping the alert opens MainActivity and clears any activities above it. With request code
     * 0, FLAG_UPDATE_CURRENT reuses and updates an existing matching PendingIntent.
     */
    private void notifyProbabilityNotice(NotificationManager notificationManager, int probability) {
        // Intent and pending intent
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The alert goes on the same channel and is posted under the fixed id 10011, so a new
        // alert replaces an earlier one rather than stacking. Auto-cancel removes it when it is
        // tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_custom_notification_trans)    //needs to be trans
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_pin_drop_black_24dp))
                .setColor(ContextCompat.getColor(this.getApplicationContext(), R.color.colorAccent))
                .setContentTitle(String.format("Aurora forecast : %d%%", probability))
                .setContentText("Probability of visible aurora at your location.")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(defaultSoundUri);

        // Set notifyId to notify this notification state.
        notificationManager.notify(10011, notificationBuilder.build());
    }

    /*
        BillingManager as callback, need to override it.
     */

    BillingManager mBillingManager;

    /**
     * Looks up details of the "aurora_visible_prob_alert" subscription and only logs them when the
     * response code is OK. Nothing here affects whether an alert is sent.
     */
    @Override
    public void onBillingClientSetupFinished() {

        LogUtil.d(TAG, "mBillingManager : onBillingClientSetupFinished ---------------------------------------");

        List<String> skuList = new ArrayList<>();
        skuList.add("aurora_visible_prob_alert");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        mBillingManager.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // Process the result.
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    LogUtil.d(TAG, "querySkuDetailsAsync result : " + responseCode + " / " + billingResult.getDebugMessage());
                    for (SkuDetails details : skuDetailsList) {
                        LogUtil.d(TAG, ">>> " + details.getSku() + " : " + details);
                    }
                }
            }
        });
    }

    /**
     * The purchase list counts as valid if any purchase has a non-empty order id, so an empty list
     * is invalid.
     */
    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {

        boolean valid = false;
        for (Purchase purchase : purchases) {
            LogUtil.d(TAG, "BillingManager -------------------------------------------------------");
            LogUtil.d(TAG, ">>>>>>>BillingManager onPurchasesUpdated : purchase       : " + purchase);
            LogUtil.d(TAG, ">>>>>>>BillingManager onPurchasesUpdated : order-id       : " + purchase.getOrderId());
            LogUtil.d(TAG, ">>>>>>>BillingManager onPurchasesUpdated : signature      : " + purchase.getSignature());
            if (purchase.getOrderId() != null && !purchase.getOrderId().isEmpty()) {
                valid = true;
            }
        }
        // When the list is valid, a stop is queued at once if no request went out, and always
        // after 5 seconds as a cap on waiting for the image. Whichever stop mHandler handles first
        // removes the others.
        if (valid) {
            try {
                // Success!
                boolean res = retrieveProbability();
                if (!res) {
                    mHandler.sendEmptyMessage(1);
                }
                mHandler.sendEmptyMessageDelayed(1, 5000);    // Finish this in 5 secs.
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(1);
            }
        } else {
            // Failure!
            unregisterFcmTopic();
            // The unsubscribe has only been requested at this point; it finishes asynchronously
            // while the service stops.
            mHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Leaves the "notice" FCM topic asynchronously. The listener only logs the outcome and makes
     * no retry.
     */
    public void unregisterFcmTopic() {

        LogUtil.d(TAG, "unregisterFcmTopic");

        Task<Void> task = FirebaseMessaging.getInstance().unsubscribeFromTopic("notice");
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                String msg = task.isSuccessful() ? "Fcm success to register notice" : "Fcm failed to register notice";
                LogUtil.d(TAG, msg);
            }
        });
    }

}
