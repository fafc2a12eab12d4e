/*
 * Stand-in for the app's settings framework, whose server cannot be had. obtain gives the one
 * instance of a settings interface's generated class (its name plus "$$Impl"), kept in its own
 * SharedPreferences; updateSettings is where the app hands in fresh settings.
 */
package com.bytedance.news.common.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.news.common.settings.api.SettingsData;
import com.bytedance.news.common.settings.api.Storage;
import com.bytedance.news.common.settings.api.exposed.ExposedManager;
import com.bytedance.news.common.settings.internal.GlobalConfig;
import com.bytedance.news.common.settings.internal.LocalCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SettingsManager {
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static synchronized <T> T obtain(Class<T> type) {
        Object instance = INSTANCES.get(type);
        if (instance == null) {
            try {
                Class<?> impl = Class.forName(type.getName() + "$$Impl");
                instance = impl.getConstructor(Storage.class).newInstance(new PrefsStorage(type.getName()));
                // Loads what was handed in before a restart.
                update(instance, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no settings class for " + type.getName(), e);
            }
            INSTANCES.put(type, instance);
        }
        return (T) instance;
    }

    /**
     * The app hands in fresh settings: kept locally, then given to each settings instance.
     */
    public static synchronized void updateSettings(SettingsData data) {
        LocalCache.getInstance(GlobalConfig.getContext()).saveLocalSettingsData("", data);
        ExposedManager.markSettingsArrived();
        for (Object instance : INSTANCES.values()) {
            update(instance, data);
        }
    }

    private static void update(Object instance, SettingsData data) {
        try {
            instance.getClass().getMethod("updateSettings", SettingsData.class).invoke(instance, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class PrefsStorage implements Storage {
        private final SharedPreferences mPrefs;
        private SharedPreferences.Editor mEditor;

        PrefsStorage(String name) {
            mPrefs = GlobalConfig.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        @Override
        public boolean contains(String key) {
            return mPrefs.contains(key);
        }

        @Override
        public String getString(String key) {
            return mPrefs.getString(key, null);
        }

        @Override
        public synchronized void putString(String key, String value) {
            if (mEditor == null) {
                mEditor = mPrefs.edit();
            }
            mEditor.putString(key, value);
        }

        @Override
        public synchronized void apply() {
            if (mEditor != null) {
                mEditor.apply();
                mEditor = null;
            }
        }
    }
}
