package com.ss.android.qrscan.barcodescanner;

public class ScanSettingModel {
    //扫码功能禁用
    public boolean disable;
    //安全判断url 开头
    public String safeUrlPrefix;
    //是否开起图库识别 默认开启
    public boolean enableImageMode = true;
    //编码扩展版本
    public int encodeExpendVersion = 2;

    /**
     * When false, TextShowActivity ignores the scanned text and shows a fixed placeholder.
     */
    public boolean enableShowText ;

    //重试设置
    public boolean enableRetryRegLongImageBottom;
}
