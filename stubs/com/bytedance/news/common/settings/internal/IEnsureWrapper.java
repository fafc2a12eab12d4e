/*
 * Stand-in for the app's settings framework: its monitoring hook, which logs what it is given.
 */
package com.bytedance.news.common.settings.internal;

import android.util.Log;

import com.bytedance.services.apm.api.IEnsure;

import java.util.Map;

public class IEnsureWrapper implements IEnsure {
    private static final IEnsureWrapper INSTANCE = new IEnsureWrapper();

    public static IEnsure getInstance() {
        return INSTANCE;
    }

    @Override
    public void ensureNotReachHere(String message) {
        Log.w("Settings", message);
    }

    @Override
    public void ensureNotReachHere(String message, Map<String, String> params) {
        Log.w("Settings", message + " " + params);
    }

    @Override
    public void ensureNotReachHere(Throwable throwable, String message) {
        Log.w("Settings", message, throwable);
    }
}
