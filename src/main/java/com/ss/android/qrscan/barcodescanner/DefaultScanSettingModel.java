/*
 * Builds the default ScanSettingModel for the settings framework: scanning not disabled, image
 * mode on, retry at the bottom of long images off, and a fixed safe URL prefix.
 */
package com.ss.android.qrscan.barcodescanner;

import com.bytedance.news.common.settings.api.annotation.IDefaultValueProvider;

public class DefaultScanSettingModel implements IDefaultValueProvider<ScanSettingModel> {
    @Override
    public ScanSettingModel create() {
        ScanSettingModel model = new ScanSettingModel();
        model.disable = false;
        model.safeUrlPrefix = "https://redirect.example/?aid=APP_ID&lang=zh&scene=qrcode&target=";
        model.enableImageMode = true;
        model.enableRetryRegLongImageBottom = false;
        return model;
    }
}
