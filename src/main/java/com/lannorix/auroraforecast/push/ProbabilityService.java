/*
 * Receives intents on the worker thread that IntentService provides and only logs each intent
 * together with the handling thread's name and full description; nothing else is done with them.
 */
package com.lannorix.auroraforecast.push;

import android.app.IntentService;
import android.content.Intent;

import com.lannorix.auroraforecast.utils.LogUtil;

public class ProbabilityService extends IntentService {

    public ProbabilityService() {
        super("ProbabilityService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtil.d("ProbabilityService", "IntentService : " + intent + " / " + Thread.currentThread().getName());
        LogUtil.d("ProbabilityService", "IntentService : " + intent + " / " + Thread.currentThread());
    }

}
