/*
 * Holds bitmaps by string key in a Picasso LruCache, shared through a lazily created instance from
 * init. The constructor builds the cache and a logger, and set and get log each key before they
 * touch the cache. clear empties it, and getCacheSize reports the cache's current size.
 */
package com.privenex.conigri.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.quavizo.QuaviZo;
import com.squareup.picasso.LruCache;

public class SimpleCache {

    private static SimpleCache instance = null;
    private LruCache mMemoryCache;
    private int mCacheSize = 0;
    private QuaviZo logger;

    /**
     * Only the first call's Context builds the instance, and later calls return it unchanged. The
     * public constructor can still create separate caches.
     */
    public static SimpleCache init(Context context) {
        if (instance==null) {
            instance = new SimpleCache(context);
        }
        return instance;
    }

    public SimpleCache(Context context) {
        // Maximum heap size of this app in kilobytes.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // One eighth of the heap, in kilobytes. For example, a 256 MB heap gives 262144 KB / 8 =
        // 32768 KB, which is logged as 32.0 MiB.
        mCacheSize = maxMemory / 8;


        // The Picasso class works out its own memory limit from the Context.
        mMemoryCache = new LruCache(context);

            logger = Util.getLogger(context.getApplicationContext(), "SimpleDiskCache");
            logger.info("##### Mem Cache: " + Util.humanReadableByteCount(mCacheSize * 1024L, false));

    }



    public void set(String key, Bitmap bitmap) {
        logger.info("-> set bitmap MC: " + key);
        mMemoryCache.set(key, bitmap);
    }

    public Bitmap get(String key){
        logger.info("<- get bitmap MC: " + key);
        return mMemoryCache.get(key);
    }

    public void clear() {
        mMemoryCache.evictAll();
    }

    public int getCacheSize(){
        return mMemoryCache.size();
    }
}
