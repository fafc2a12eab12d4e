/*
 * Stand-in for the app's application class: it keeps the application for getAppContext().
 */
package com.ss.android.common.app;

import android.app.Application;
import android.content.Context;

public class AbsApplication extends Application {
    private static AbsApplication sApp;

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;
    }

    public static Context getAppContext() {
        return sApp;
    }
}
