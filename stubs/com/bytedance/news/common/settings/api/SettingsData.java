/*
 * Stand-in for the app's settings framework: one set of settings as the app hands it in.
 */
package com.bytedance.news.common.settings.api;

import org.json.JSONObject;

public class SettingsData {
    private final JSONObject mAppSettings;
    private final String mToken;

    public SettingsData(JSONObject appSettings, String token) {
        mAppSettings = appSettings;
        mToken = token;
    }

    public JSONObject getAppSettings() {
        return mAppSettings;
    }

    public String getToken() {
        return mToken;
    }
}
