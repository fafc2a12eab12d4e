/*
 * Stand-in for the app's event reporter, whose server cannot be had: each event is logged with its
 * name and parameters under the tag "AppLog".
 */
package com.ss.android.common.lib;

import android.util.Log;

import org.json.JSONObject;

public class AppLogNewUtils {
    public static void onEventV3(String event, JSONObject params) {
        Log.i("AppLog", event + " " + (params == null ? "{}" : params.toString()));
    }
}
