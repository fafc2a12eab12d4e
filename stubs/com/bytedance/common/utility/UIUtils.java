/*
 * Stand-in for the app's UI helpers.
 */
package com.bytedance.common.utility;

import android.content.Context;

public class UIUtils {
    public static float dip2Px(Context context, float dip) {
        return dip * context.getResources().getDisplayMetrics().density;
    }
}
