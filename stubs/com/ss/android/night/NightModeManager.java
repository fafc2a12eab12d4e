/*
 * Stand-in for the app's night mode switch: read from the app's configuration.
 */
package com.ss.android.night;

import android.content.Context;
import android.content.res.Configuration;

import com.ss.android.common.app.AbsApplication;

public class NightModeManager {
    public static boolean isNightMode() {
        Context context = AbsApplication.getAppContext();
        return context != null && (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
