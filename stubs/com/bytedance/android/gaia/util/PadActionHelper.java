/*
 * Stand-in for the app's tablet check: a screen at least 600dp wide on its short side.
 */
package com.bytedance.android.gaia.util;

import android.content.Context;

public class PadActionHelper {
    public static boolean isPad(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
