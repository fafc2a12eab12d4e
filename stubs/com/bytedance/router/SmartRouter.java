/*
 * Stand-in for the app's router: the host adds the generated tables, and a URL's route (its scheme
 * and query left aside, so "sslocal://scan_code" is "//scan_code") gives an intent for its activity.
 */
package com.bytedance.router;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SmartRouter {
    private static final Map<String, String> ROUTES = new ConcurrentHashMap<>();

    public static void addMappingInitializer(IMappingInitializer initializer) {
        initializer.init(ROUTES);
    }

    public static RouteIntent buildRoute(Context context, String url) {
        return new RouteIntent(context, url);
    }

    public static class RouteIntent {
        private final Context mContext;
        private final String mUrl;

        RouteIntent(Context context, String url) {
            mContext = context;
            mUrl = url;
        }

        /**
         * Null when the route is not in the table.
         */
        public Intent buildIntent() {
            Uri uri = Uri.parse(mUrl);
            String path = uri.getPath() == null ? "" : uri.getPath();
            String className = ROUTES.get("//" + uri.getAuthority() + path);
            if (className == null) {
                return null;
            }
            return new Intent().setClassName(mContext, className);
        }
    }
}
