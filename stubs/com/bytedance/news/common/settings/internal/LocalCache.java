/*
 * Stand-in for the app's settings framework: the last settings handed in, kept in
 * SharedPreferences across restarts.
 */
package com.bytedance.news.common.settings.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.news.common.settings.api.SettingsData;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalCache {
    private static LocalCache sInstance;

    private final SharedPreferences mPrefs;

    private LocalCache(Context context) {
        mPrefs = context.getSharedPreferences("settings_local_cache", Context.MODE_PRIVATE);
    }

    public static synchronized LocalCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalCache(context);
        }
        return sInstance;
    }

    public SettingsData getLocalSettingsData(String id) {
        String json = mPrefs.getString("settings_" + id, null);
        if (json == null) {
            return null;
        }
        try {
            return new SettingsData(new JSONObject(json), mPrefs.getString("token_" + id, null));
        } catch (JSONException e) {
            return null;
        }
    }

    public void saveLocalSettingsData(String id, SettingsData data) {
        mPrefs.edit().putString("settings_" + id, String.valueOf(data.getAppSettings()))
                .putString("token_" + id, data.getToken()).apply();
    }
}
