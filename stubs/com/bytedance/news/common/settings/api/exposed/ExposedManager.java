/*
 * Stand-in for the app's settings framework: tracks which settings were read, and since when the
 * app has had settings. A key read before any settings arrived needs reporting.
 */
package com.bytedance.news.common.settings.api.exposed;

import android.content.Context;
import android.os.SystemClock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ExposedManager {
    private static ExposedManager sInstance;
    private static final Set<String> EXPOSED = ConcurrentHashMap.newKeySet();
    private static volatile long sSettingsTime;

    public static synchronized ExposedManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ExposedManager();
        }
        return sInstance;
    }

    public void markExposed(String key) {
        EXPOSED.add(key);
    }

    /**
     * Called by the framework when settings arrive.
     */
    public static void markSettingsArrived() {
        sSettingsTime = SystemClock.elapsedRealtime();
    }

    public static boolean needsReporting(String key) {
        return sSettingsTime == 0 && EXPOSED.contains(key);
    }

    /**
     * Milliseconds since settings arrived, 0 before.
     */
    public static long getSettingsUsingTime() {
        return sSettingsTime == 0 ? 0 : SystemClock.elapsedRealtime() - sSettingsTime;
    }

    /**
     * This framework keeps each settings interface in its own SharedPreferences.
     */
    public boolean isUseOneSpForAppSettingsStatic() {
        return false;
    }
}
