/*
 * Handles each incoming Firebase message by checking whether the local time falls inside the
 * user's alert window and, if it does, starting ProbabilityForegroundService. The window's ends
 * come from AF4Settings as TimeSet JSON, and all three times are compared as hour*100+minute
 * integers. The other callbacks only pass through to the base class.
 */
package com.lannorix.auroraforecast.push;

import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lannorix.auroraforecast.product.TimeSet;
import com.lannorix.auroraforecast.utils.AF4Settings;
import com.lannorix.auroraforecast.utils.LogUtil;

import java.util.Calendar;
import java.util.Date;

public class AF4FcmService extends FirebaseMessagingService {

    private static final String TAG = "AF4FcmService";

    public AF4FcmService() {
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Using @expose annotation..
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        Calendar calendar = Calendar.getInstance();
        int nowH = calendar.get(Calendar.HOUR_OF_DAY);
        int nowM = calendar.get(Calendar.MINUTE);
        // 18:07 becomes 1807, the same packing as TimeSet.toInt, so the window checks below are
        // plain integer comparisons.
        int now = nowH * 100 + nowM;

        LogUtil.d(TAG, "BillingManager : " + new Date(System.currentTimeMillis()));
        LogUtil.d(TAG, String.format("BillingManager onMessageReceived %2d:%2d", nowH, nowM));

        AF4Settings settings = new AF4Settings(getApplicationContext());

        TimeSet noticeFrom;
        TimeSet noticeTo;
        String fromJson = settings.getFromTime();
        // An unset or empty setting falls back to 15:00 for the start and to 20:00 for the end.
        if (fromJson == null || fromJson.isEmpty()) {
            noticeFrom = new TimeSet(15, 0);
        } else {
            noticeFrom = gson.fromJson(fromJson, TimeSet.class);
        }

        String toJson = settings.getToTime();
        if (toJson == null || toJson.isEmpty()) {
            noticeTo = new TimeSet(20, 0);
        } else {
            noticeTo = gson.fromJson(toJson, TimeSet.class);
        }
        LogUtil.i(TAG, String.format("BillingManager current[%d] from[%d] to[%d]", now, noticeFrom.toInt(), noticeTo.toInt()));
        // A start earlier than the end means a window within one day with both ends inclusive.
        // With 1500 to 2000, the times 1500 and 2000 pass, but 2001 does not.
        if (noticeFrom.toInt() < noticeTo.toInt()) {
            // from <= now <= to 인가?
            if (noticeFrom.toInt() <= now) {
                if (now <= noticeTo.toInt()) {
                    // Ok... execute notice checker to get probability..
                    startProbabilityService();
                }
            }
        } else {
            // now <= to or from <= now
            if (noticeFrom.toInt() <= now) {
                // Otherwise the window wraps past midnight. With 2200 to 600, the times 2330 and
                // 500 start the service, but 1200 does not. Equal ends, such as 1500 to 1500, let
                // every time through.
                startProbabilityService();
            } else if (now <= noticeTo.toInt()) {
                startProbabilityService();
            }
        }
    }

    /**
     * On API 26 and later the service must be started with startForegroundService, which obliges
     * it to call startForeground soon after. ProbabilityForegroundService does this in
     * onStartCommand.
     */
    private void startProbabilityService() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogUtil.d(TAG, "startForegroundService...");
            Intent foreIntent = new Intent(getApplicationContext(), ProbabilityForegroundService.class);
            startForegroundService(foreIntent);
        } else {
            LogUtil.d(TAG, "startService...");
            Intent foreIntent = new Intent(getApplicationContext(), ProbabilityForegroundService.class);
            startService(foreIntent);
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

}
