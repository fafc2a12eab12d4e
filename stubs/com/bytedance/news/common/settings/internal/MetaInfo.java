/*
 * Stand-in for the app's settings framework: what it records about each setting, in
 * SharedPreferences.
 */
package com.bytedance.news.common.settings.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bytedance.news.common.settings.api.SettingsData;

public class MetaInfo {
    private static MetaInfo sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private MetaInfo(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences("settings_meta_info", Context.MODE_PRIVATE);
    }

    public static synchronized MetaInfo getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MetaInfo(context);
        }
        return sInstance;
    }

    public int getSettingsVersion(String key) {
        return mPrefs.getInt("version_" + key, -1);
    }

    public void setSettingsVersion(String key, int version) {
        mPrefs.edit().putInt("version_" + key, version).apply();
    }

    /**
     * True when the settings last handed in are newer than what this key has stored.
     */
    public boolean needUpdate(String key, String id) {
        SettingsData data = LocalCache.getInstance(mContext).getLocalSettingsData(id);
        return data != null && !TextUtils.equals(data.getToken(), mPrefs.getString("token_" + key, null));
    }

    public void setStorageKeyUpdateToken(String key, String token) {
        mPrefs.edit().putString("token_" + key, token).apply();
    }

    public boolean isOneSpMigrateDone(String key) {
        return mPrefs.getBoolean("one_sp_" + key, false);
    }

    public void setOneSpMigrateDone(String key) {
        mPrefs.edit().putBoolean("one_sp_" + key, true).apply();
    }
}
