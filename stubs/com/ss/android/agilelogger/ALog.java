/*
 * Stand-in for the app's logging library: writes to Android's log.
 */
package com.ss.android.agilelogger;

import android.util.Log;

public class ALog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
