/*
 * Stand-in for the app's notch detection: 1 on a display with a cutout, else 0.
 */
package com.bytedance.android.gaia.util;

import android.content.Context;
import android.view.WindowManager;

public class ConcaveScreenUtils {
    public static int isConcaveDevice(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return manager.getDefaultDisplay().getCutout() != null ? 1 : 0;
    }
}
