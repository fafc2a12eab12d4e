/*
 * Stand-in for the app's performance monitor, whose server cannot be had: logs each trace point.
 */
package com.bytedance.apm.agent.v2.instrumentation;

import android.util.Log;

public class ActivityAgent {
    public static void onTrace(String className, String methodName, boolean begin) {
        Log.d("ActivityAgent", className + "." + methodName + (begin ? " begin" : " end"));
    }
}
