/*
 * Queues Volley requests and starts or stops their dispatching.
 */
package com.lannorix.auroraforecast.utils;

import com.android.volley.Request;

public interface INetworkUtil {
    Request<String> add(Request request);
    void stop();
    void start();
}
