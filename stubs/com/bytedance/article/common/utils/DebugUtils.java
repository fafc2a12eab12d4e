/*
 * Stand-in for the app's debug switch: the app counts as in debug mode when it is debuggable.
 */
package com.bytedance.article.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DebugUtils {
    public static boolean isDebugMode(Context context) {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
