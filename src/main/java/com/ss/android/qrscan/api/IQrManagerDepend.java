/*
 * Groups the QR operations a host can call: scanning through a started activity or an embedded
 * view, decoding a bitmap, a file path or a URL, encoding text into a bitmap, opening the album,
 * the boolean queries disable and enableImageMode, showing text, reporting scan events and
 * registering interceptors. Scan and decode calls answer through IBarcodeCallback, and encoding
 * answers through EncodeCallback. The preview calls each take a View, the kind getQrScanView
 * returns.
 */
package com.ss.android.qrscan.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import org.json.JSONObject;

import java.io.File;

/**
 * The QR-code service the app finds through ServiceManager.
 */
public interface IQrManagerDepend {
    void startScan(Activity activity, IBarcodeCallback codeCallback);

    void startScan(Activity activity, Bundle bundle, IBarcodeCallback codeCallback);

    void startDecodeBitmap(Bitmap bitmap, IBarcodeCallback codeCallback);

    void startDecodeFile(File file, IBarcodeCallback codeCallback);

    void startDecodeFile(String filePath, IBarcodeCallback codeCallback);

    void startDecodeFile(String filePath, boolean isImageMode, IBarcodeCallback codeCallback);

    void startDecodeUrl(String url, IBarcodeCallback codeCallback);

    void startEncode(String urlStr, int sizePx, boolean isWebP, EncodeCallback callback);

    void startEncode(String urlStr, int outputSizePx, int sampleSizePx, Bitmap logo, boolean isWebP, EncodeCallback callback);

    boolean openAlbum(Context activity);

    boolean disable();

    boolean enableImageMode();

    void startShowText(Context context, String text);

    void reportScanResultEvent(IResult result);

    void reportScanClickEvent();

    void reportSuccessJumpEvent(IResult result);

    void reportPictureScanEvent(JSONObject json);

    void addBarcodeCodeHandleInterceptor(IBarcodeHandleInterceptor interceptor);

    View getQrScanView(Activity context, IBarcodeCallback callback);

    void qrScanPreviewResume(View view);

    void qrScanPreviewPause(View view);

    void qrScanPreviewDestroy(View view);

    void qrScanPreviewChangeTorch(View view, boolean status);
}
