/*
 * Thin wrappers over android.util.Log, where only debug output can be switched off.
 */
package com.lannorix.auroraforecast.utils;

import android.util.Log;

public class LogUtil {
    /**
     * Gates only d(). WorldMapManager also reads this flag, and while it is true the local map
     * file is never reused.
     */
    public static boolean sLog = true;

    public static void i(String TAG, String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String TAG, String msg) {
        if (sLog)
            Log.d(TAG, msg);
    }

    public static void w(String TAG, String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String TAG, String msg, Throwable e) {
        Log.w(TAG, msg, e);
    }

    public static void e(String TAG, String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }

    public static void e(String TAG, String msg) {
        Log.e(TAG, msg);
    }
}
