/*
 * Stand-in for the app's settings framework: the application context it works in.
 */
package com.bytedance.news.common.settings.internal;

import android.content.Context;

import com.ss.android.common.app.AbsApplication;

public class GlobalConfig {
    public static Context getContext() {
        return AbsApplication.getAppContext();
    }
}
