/*
 * Stand-in for the app's monitoring library, whose server cannot be had: logs what it is given.
 */
package com.bytedance.services.apm.api;

import android.util.Log;

public class EnsureManager {
    public static void ensureNotReachHere(Throwable throwable, String message) {
        Log.e("EnsureManager", message, throwable);
    }
}
