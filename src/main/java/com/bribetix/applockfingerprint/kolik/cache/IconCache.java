package com.bribetix.applockfingerprint.kolik.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * App icons by package name, in an LruCache of an eighth of the heap.
 */
public class IconCache {

    private static IconCache instance;

    private final LruCache<String, Bitmap> cache;

    private IconCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024 + 1;
            }
        };
    }

    public static synchronized IconCache getInstance() {
        if (instance == null) {
            instance = new IconCache();
        }
        return instance;
    }

    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
