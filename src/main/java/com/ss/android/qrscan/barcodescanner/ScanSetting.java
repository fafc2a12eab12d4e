/*
 * Accessor for scan settings: the model may come back null, and it is refreshed by passing in new
 * app settings data.
 */
package com.ss.android.qrscan.barcodescanner;

import androidx.annotation.Nullable;

import com.bytedance.news.common.settings.api.SettingsData;

/**
 * The "tt_scan_code_config" settings, served by ScanSetting$$Impl through SettingsManager.
 */
public interface ScanSetting {
    @Nullable
    ScanSettingModel getScanSettingModel();

    void updateSettings(SettingsData appSettings);
}
