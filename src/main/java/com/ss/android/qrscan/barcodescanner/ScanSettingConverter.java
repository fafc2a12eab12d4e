/*
 * Parses the stored JSON string for the scan setting into a ScanSettingModel; from always returns
 * null, so only the string-to-model direction is usable.
 */
package com.ss.android.qrscan.barcodescanner;

import com.bytedance.news.common.settings.api.annotation.ITypeConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanSettingConverter implements ITypeConverter<ScanSettingModel> {

    @Override
    public String from(ScanSettingModel value) {
        return null;
    }

    /**
     * Malformed JSON throws, so the caller falls back to the default model; the defaults below
     * apply to keys missing from valid JSON.
     */
    @Override
    public ScanSettingModel to(String value) {
        ScanSettingModel scanSettingModel = new ScanSettingModel();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // disable is read as a number: any nonzero value such as 1 makes it true, while 0 or a
        // missing key leaves it false.
        scanSettingModel.disable = jsonObject.optInt("disable", 0) !=0;
        scanSettingModel.safeUrlPrefix = jsonObject.optString("safe_url_prefix", "https://link.example/?aid=13&lang=zh&scene=qrcode&target=");
        // enable_image_mode and encode_expend_version fall back to true and 2, matching the
        // ScanSettingModel field initializers; safe_url_prefix gets a fixed fallback where the
        // bare field would stay null.
        scanSettingModel.enableImageMode = jsonObject.optBoolean("enable_image_mode", true);
        scanSettingModel.encodeExpendVersion = jsonObject.optInt("encode_expend_version", 2);
        scanSettingModel.enableShowText = jsonObject.optBoolean("enable_show_text", false);
        scanSettingModel.enableRetryRegLongImageBottom = jsonObject.optBoolean("enable_retry_reg_long_image_bottom", false);
        return scanSettingModel;
    }
}
