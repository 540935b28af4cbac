package com.lannorix.auroraforecast;

/**
 * A screen that reacts to the location permission being refused.
 */
public interface IPermissionStatusListener {
    void onPermissionDenied();
}
