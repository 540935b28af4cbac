/*
 * Builds one Volley request queue and image loader on first use and returns the same loader to
 * every caller afterwards.
 */
package com.lannorix.auroraforecast.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's one image request queue and loader, with the decoded bitmaps kept in memory.
 */
public class ImageVolleySingleton {
    private static ImageVolleySingleton sInstance;

    private final ImageLoader mImageLoader;

    private ImageVolleySingleton(Context context) {
        // Uses the application context so the queue does not hold on to the activity that first
        // asked for it.
        RequestQueue requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mImageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // LruCache counts entries here, since sizeOf is not overridden, so at most 20 bitmaps
            // are kept and the least recently used one is evicted first.
            private final LruCache<String, Bitmap> mCache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized so two threads asking at once cannot build two queues.
     */
    public static synchronized ImageVolleySingleton getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageVolleySingleton(context);
        }
        return sInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
