package com.lannorix.auroraforecast;

import android.app.Application;

import com.lannorix.auroraforecast.utils.AF4Settings;
import com.lannorix.auroraforecast.utils.INetworkUtil;
import com.lannorix.auroraforecast.utils.NetworkUtil;

/**
 * Holds the one settings store and the one request queue that the screens and services share.
 */
public class AF4Application extends Application {
    private AF4Settings mSettings;
    private INetworkUtil mNetworkUtil;

    @Override
    public void onCreate() {
        super.onCreate();
        mSettings = new AF4Settings(this);
        mNetworkUtil = new NetworkUtil(getCacheDir());
    }

    public AF4Settings getSettings() {
        return mSettings;
    }

    public INetworkUtil getNetworkUtil() {
        return mNetworkUtil;
    }
}
