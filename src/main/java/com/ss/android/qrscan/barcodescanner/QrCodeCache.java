/*
 * A lazily created singleton that wraps a bounded LruCache, so a repeated decode of the same file
 * or URL can be answered without decoding again; null keys and null results are ignored on read
 * and on write.
 */
package com.ss.android.qrscan.barcodescanner;

import android.util.LruCache;

import com.ss.android.qrscan.api.IResult;

/**
 * Decode results by file path or URL, the least recently used dropped first.
 */
public class QrCodeCache {
    private static final int MAX_SIZE = 20;

    /**
     * The field is volatile so that the double-checked creation in getInstance publishes a fully
     * built instance to other threads.
     */
    private static volatile QrCodeCache sInstance;

    /**
     * LruCache counts each entry as 1 here, so it holds at most 20 results and a 21st put evicts
     * the least recently used one.
     */
    private final LruCache<String, IResult> mCache = new LruCache<>(MAX_SIZE);

    public static QrCodeCache getInstance() {
        if (sInstance == null) {
            synchronized (QrCodeCache.class) {
                if (sInstance == null) {
                    sInstance = new QrCodeCache();
                }
            }
        }
        return sInstance;
    }

    public IResult getCache(String key) {
        return key == null ? null : mCache.get(key);
    }

    public void putCache(String key, IResult result) {
        if (key != null && result != null) {
            mCache.put(key, result);
        }
    }
}
