package com.lannorix.auroraforecast.utils;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class NetworkUtil implements INetworkUtil {
    RequestQueue requestQueue;

    /**
     * The queue is started here, so requests added right after construction are processed without
     * a separate start call.
     */
    public NetworkUtil(File cacheDir) {
        // Instantiate the cache
        Cache cache = new DiskBasedCache(cacheDir, 16 * 1024 * 1024); // 16MB cap

        // Set up the network to use HttpURLConnection as the HTTP client.
        Network network = new BasicNetwork(new HurlStack());

        // Instantiate the RequestQueue with the cache and network.
        requestQueue = new RequestQueue(cache, network);

        // Start the queue
        requestQueue.start();
    }

    @Override
    public Request<String> add(Request request) {
        return requestQueue.add(request);
    }

    @Override
    public void start() {
        if (requestQueue != null) {
            requestQueue.start();
        }
    }

    @Override
    public void stop() {
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

}
