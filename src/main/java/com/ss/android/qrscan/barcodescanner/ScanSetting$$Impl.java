/*
 * Supplies the scan feature's ScanSettingModel from a settings store and keeps that store current.
 * getScanSettingModel reads the raw JSON string under the tt_scan_code_config key from Storage,
 * parses it with ScanSettingConverter and caches the model in mCachedSettings, falling back to
 * DefaultScanSettingModel when nothing is stored or parsing fails. updateSettings writes a new raw
 * string into Storage and removes the cached model, so the next read parses the new value.
 */
package com.ss.android.qrscan.barcodescanner;

import androidx.annotation.Nullable;

import com.bytedance.news.common.settings.api.SettingsData;
import com.bytedance.news.common.settings.api.Storage;
import com.bytedance.news.common.settings.api.exposed.ExposedManager;
import com.bytedance.news.common.settings.internal.GlobalConfig;
import com.bytedance.news.common.settings.internal.IEnsureWrapper;
import com.bytedance.news.common.settings.internal.InstanceCache;
import com.bytedance.news.common.settings.internal.InstanceCreator;
import com.bytedance.news.common.settings.internal.LocalCache;
import com.bytedance.news.common.settings.internal.MetaInfo;
import com.bytedance.services.apm.api.IEnsure;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ScanSetting$$Impl implements ScanSetting {

    private final ConcurrentHashMap<String, Object> mStickySettings = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Object> mTransientSettings = new ConcurrentHashMap<>();
    /**
     * Parsed model per settings key; getScanSettingModel adds entries and updateSettings removes
     * one whenever it stores a new raw string.
     */
    private final ConcurrentHashMap<String, Object> mCachedSettings = new ConcurrentHashMap<>();

    private Storage mStorage;
    private ExposedManager mExposedManager;
    private IEnsure iEnsure;

    /**
     * Factory handed to InstanceCache.obtain; it builds the default model or the converter, and
     * returns null for any other type.
     */
    private final InstanceCreator mInstanceCreator = new InstanceCreator() {
        @Override
        public <T> T create(Class<T> type) {
            if (type == DefaultScanSettingModel.class) {
                return (T) new DefaultScanSettingModel();
            } else if (type == ScanSettingConverter.class) {
                return (T) new ScanSettingConverter();
            }
            return null;
        }
    };

    private static final Gson GSON = new Gson();

    /**
     * Storage may be null; both methods check it first, and reads then yield the default model.
     */
    public ScanSetting$$Impl(Storage storage) {
        mStorage = storage;
        mExposedManager = ExposedManager.getInstance(GlobalConfig.getContext());
        iEnsure = IEnsureWrapper.getInstance();
    }


    @Override
    @Nullable
    public ScanSettingModel getScanSettingModel() {
        final String key = "tt_scan_code_config";
        Object value;
        // Each read is marked as exposed, and when reporting is requested the key, settings-use
        // time and calling thread name go out as a diagnostic event; this runs before the cache
        // check, so cached reads report too.
        mExposedManager.markExposed("tt_scan_code_config");
        if (ExposedManager.needsReporting("tt_scan_code_config") && iEnsure != null) {
            Map<String, String> params = new HashMap<>();
            params.put("settings_key", key);
            params.put("settings_time", String.valueOf(ExposedManager.getSettingsUsingTime()));
            params.put("settings_thread_name", Thread.currentThread().getName());
            iEnsure.ensureNotReachHere("get settings key = " + key, params);
        }
        // ConcurrentHashMap never stores null, so a null here only comes from updateSettings
        // removing the key between containsKey and get; that case returns a fresh default without
        // caching it.
        if (mCachedSettings.containsKey(key)) {
            value = mCachedSettings.get(key);
            if (value == null) {
                DefaultScanSettingModel d = InstanceCache.obtain(DefaultScanSettingModel.class,
                    mInstanceCreator);
                value = d.create();
                if (iEnsure != null) {
                    iEnsure.ensureNotReachHere("value == null " + key);
                }
            }
        } else {
            // On a cache miss the stored string goes through the converter; malformed JSON makes
            // to() throw, and the catch swaps in the default model and reports the raw string.
            if (mStorage != null && mStorage.contains(key)) {
                value = mStorage.getString(key);
                ScanSettingConverter converter = InstanceCache
                    .obtain(ScanSettingConverter.class,
                        mInstanceCreator);
                ScanSettingModel r;
                try {
                    r = converter.to((String) value);
                } catch (Exception e) {
                    DefaultScanSettingModel d = InstanceCache.obtain(DefaultScanSettingModel.class,
                        mInstanceCreator);
                    r = d.create();
                    if (iEnsure != null) {
                        iEnsure.ensureNotReachHere(e, "gson from json error" + value);
                    }
                }
                value = r;
            } else {
                DefaultScanSettingModel d = InstanceCache.obtain(DefaultScanSettingModel.class,
                    mInstanceCreator);
                value = d.create();
            }

            // A non-null result is cached until updateSettings removes it, including a default
            // built when the key was missing.
            if (value != null) {
                mCachedSettings.put(key, value);
            } else {
                DefaultScanSettingModel d = InstanceCache
                    .obtain(DefaultScanSettingModel.class, mInstanceCreator);
                value = d.create();
                if (iEnsure != null) {
                    iEnsure.ensureNotReachHere("value == null key = " + key);
                }
            }
        }

        return (ScanSettingModel) value;
    }

    /**
     * With null input, MetaInfo decides whether to load settings from LocalCache instead; every
     * MetaInfo key is tt_scan_code_config, an underscore and the ScanSetting class name.
     */
    public void updateSettings(SettingsData appSettings) {
        if (appSettings == null) {
            MetaInfo metaInfo = MetaInfo.getInstance(GlobalConfig.getContext());
            int locVersion = metaInfo.getSettingsVersion("tt_scan_code_config" + "_" + ScanSetting.class.getName());
            // When the recorded version differs from the constant, local data is loaded and the
            // constant recorded: always if isUseOneSpForAppSettingsStatic is false, but only when
            // data was found if it is true or throws, so an empty load is retried next time.
            if (locVersion != -360303887) {
                appSettings = LocalCache.getInstance(GlobalConfig.getContext()).getLocalSettingsData("");
                boolean setFirstSpSetting = false;
                try {
                    if (mExposedManager.isUseOneSpForAppSettingsStatic()) {
                        setFirstSpSetting = appSettings != null;
                    } else {
                        setFirstSpSetting = true;
                    }
                } catch (Throwable e) {
                    setFirstSpSetting = appSettings != null;
                    if (iEnsure != null) {
                        iEnsure.ensureNotReachHere(e, "isUseOneSpForAppSettingsStatic error");
                    }
                }
                if (setFirstSpSetting) {
                    metaInfo.setSettingsVersion("tt_scan_code_config" + "_" + ScanSetting.class.getName(),
                            -360303887);
                }
            } else if (metaInfo.needUpdate("tt_scan_code_config" + "_" + ScanSetting.class.getName(), "")) {
                appSettings = LocalCache.getInstance(GlobalConfig.getContext()).getLocalSettingsData("");
            } else {
                try {
                    if (appSettings == null && mExposedManager.isUseOneSpForAppSettingsStatic()
                            && !metaInfo.isOneSpMigrateDone("tt_scan_code_config" + "_" + ScanSetting.class.getName())) {
                        appSettings = LocalCache.getInstance(GlobalConfig.getContext()).getLocalSettingsData("");
                        metaInfo.setOneSpMigrateDone("tt_scan_code_config" + "_" + ScanSetting.class.getName());
                    }
                } catch (Throwable throwable) {
                    if (iEnsure != null) {
                        iEnsure.ensureNotReachHere(throwable, "isUseOneSpForAppSettingsStatic error");
                    }
                }
            }
        }
        if (appSettings != null && mStorage != null) {
            final org.json.JSONObject settingsJson = appSettings.getAppSettings();
            // The stored string is replaced only when the JSON has the key; otherwise the old
            // string and cached model stay, yet apply and the token update still run.
            if (settingsJson != null && settingsJson.has("tt_scan_code_config")) {
                mStorage.putString("tt_scan_code_config", settingsJson.optString("tt_scan_code_config"));
                mCachedSettings.remove("tt_scan_code_config");
            }
            mStorage.apply();
            MetaInfo metaInfo = MetaInfo.getInstance(GlobalConfig.getContext());
            metaInfo.setStorageKeyUpdateToken("tt_scan_code_config" + "_"
                    + ScanSetting.class.getName(), appSettings.getToken());
        }
    }

    /**
     * Does nothing; refreshing happens only through the SettingsData overload.
     */
    public void updateSettings() {
    }

}
