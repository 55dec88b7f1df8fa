/*
 * Sets up RxHttp once at startup: an OkHttp client with cookies saved to a file and 10-second
 * timeouts, debug logging, and a response cache.
 */
package com.midevik.transmission.assistant.media;

import android.app.Application;

import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.cahce.CacheMode;
import rxhttp.wrapper.cookie.CookieStore;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * rxhttp
 */
public class RxHttpInitializer {

    public static void init(Application application) {
        File cookieFile = new File(application.getExternalCacheDir(), "RxHttpCookie");
        OkHttpClient okClient = new OkHttpClient.Builder()
                .cookieJar(new CookieStore(cookieFile))  // 设置Cookie
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        RxHttpPlugins.init(okClient);
        RxHttpPlugins.setDebug(true, true);
        // The cache sits next to the cookie file in the external cache directory and holds up to
        // 100000 bytes; requests go to the network and read the cache only when the network fails.
        RxHttpPlugins.setCache(new File(application.getExternalCacheDir(), "RxHttpCache"),
                100 * 1000,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE);
        // A "time" parameter is left out of the cache key, so requests that differ only in it
        // share one cache entry.
        RxHttpPlugins.setExcludeCacheKeys("time");
    }
}
