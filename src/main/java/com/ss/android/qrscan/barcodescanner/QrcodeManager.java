/*
 * Routes camera scans, bitmap, file and URL decodes, and encodes through one shared manager, and
 * answers each caller through the interceptor chain in onCallback. A camera scan launches
 * CaptureActivity and parks the caller's callback in mCallback until createScanScenes takes it.
 * File and URL decodes first consult QrCodeCache. A URL falls back to the image already on disk,
 * or else downloads a bitmap, and decoding is queued on the IO pool. The decode and encode paths
 * check the settings switch in disable(), and a null result is answered with a Result built from a
 * null decode rather than with null.
 */
package com.ss.android.qrscan.barcodescanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.bytedance.qrscan.barcodescanner.DecodeListener;
import com.android.bytedance.qrscan.barcodescanner.DecodeResult;
import com.android.bytedance.qrscan.barcodescanner.DecodeResultUtils;
import com.android.bytedance.qrscan.barcodescanner.DecodeRunnable;
import com.android.bytedance.qrscan.barcodescanner.EncodeRunnable;
import com.android.bytedance.qrscan.barcodescanner.LogSink;
import com.android.bytedance.qrscan.barcodescanner.QrLogger;
import com.bytedance.article.common.monitor.TLog;
import com.bytedance.article.common.utils.DebugUtils;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.concurrent.TTExecutors;
import com.bytedance.news.common.service.manager.ServiceManager;
import com.bytedance.news.common.settings.SettingsManager;
import com.bytedance.router.SmartRouter;
import com.bytedance.services.apm.api.EnsureManager;
import com.bytedance.services.mine.api.IMineService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.ss.android.agilelogger.ALog;
import com.ss.android.common.app.AbsApplication;
import com.ss.android.common.lib.AppLogNewUtils;
import com.ss.android.image.FrescoUtils;
import com.ss.android.qrscan.api.EncodeCallback;
import com.ss.android.qrscan.api.EncodeResult;
import com.ss.android.qrscan.api.IBarcodeCallback;
import com.ss.android.qrscan.api.IBarcodeHandleInterceptor;
import com.ss.android.qrscan.api.IQrManagerDepend;
import com.ss.android.qrscan.api.IResult;
import com.ss.android.qrscan.api.QrManagerDepend;
import com.ss.android.qrscan.barcodescanner.interceptor.QrCodeResultHandleInterceptorManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class QrcodeManager implements IQrManagerDepend {

    /**
     * Set from the debug-mode check in the constructor; while true, disable() returns false
     * without reading settings.
     */
    private static boolean sIsProjectMode;

    /**
     * Assigned both by getInstance and by the constructor itself, so an instance created directly
     * also becomes the shared one.
     */
    private static QrcodeManager sManager;

    /**
     * Callback of the pending camera scan, held only between startScan and createScanScenes, which
     * takes it and clears it.
     */
    private IBarcodeCallback mCallback;

    /**
     * Each construction re-reads debug mode and replaces QrLogger.sink, so these effects repeat
     * whenever another instance is created.
     */
    public QrcodeManager() {
        sIsProjectMode = DebugUtils.isDebugMode(AbsApplication.getAppContext());
        initLog();
        sManager = this;
    }

    /**
     * Lazy creation under the class lock; the inner null check stops two threads that both saw
     * null from each creating a manager.
     */
    public static QrcodeManager getInstance() {
        if (sManager == null) {
            synchronized (QrcodeManager.class) {
                if (sManager == null) {
                    sManager = new QrcodeManager();
                }
            }
        }

        return sManager;
    }

    public void startScan(Activity activity, IBarcodeCallback codeCallback) {
        TLog.i("QrcodeManager", "[startScan]");

        // Nothing can be launched without an activity, yet the caller is still answered through
        // onCallback.
        if (activity == null) {
            onCallback(codeCallback, null);
            TLog.e("QrcodeManager", "startScan: activity is null");
            return;
        }
        // Only one pending callback is kept; a second startScan before the scan screen takes it
        // replaces the first.
        this.mCallback = codeCallback;
        Intent intent = new Intent(activity, CaptureActivity.class);
        // The callback is not put in the intent; it reaches the scan screen only through
        // createScanScenes.
        activity.startActivityForResult(intent, 49374);
    }


    public void startScan(Activity activity, Bundle bundle, IBarcodeCallback codeCallback) {
        TLog.i("QrcodeManager", "[startScan]");

        if (activity == null) {
            onCallback(codeCallback, null);
            TLog.e("QrcodeManager", "startScan: activity is null");
            return;
        }

        Intent intent = new Intent(activity, CaptureActivity.class);
        // The caller's extras are forwarded to CaptureActivity as they are.
        intent.putExtras(bundle);

        this.mCallback = codeCallback;

        activity.startActivityForResult(intent, 49374);
    }


    public void startDecodeBitmap(Bitmap bitmap, IBarcodeCallback codeCallback) {
        TLog.i("QrcodeManager", "[startScan]");

        // When scanning is switched off, checkSwitchAndCallback has already answered the caller,
        // so this only returns.
        if (!checkSwitchAndCallback(codeCallback)) return;

        // A recycled or zero-size bitmap cannot be read, so it is rejected before any work is
        // queued.
        if (bitmap == null || bitmap.isRecycled() || bitmap.getByteCount() == 0) {
            TLog.e("QrcodeManager", "bitmap is bad");
            onCallback(codeCallback, null);
            return;
        }
        TLog.i("QrcodeManager", "startDecodeBitmap " + bitmap.toString());
        // Decoding is handed to DecodeRunnable on the IO thread pool; unlike the file and URL
        // paths, bitmap results are not written to QrCodeCache.
        TTExecutors.getIOThreadPool().submit(new DecodeRunnable(bitmap, new DecodeListener(true) {
            @Override
            public void onResult(DecodeResult decodeResult) {
                IResult result = new Result(decodeResult);
                onCallback(codeCallback, result);
                // isImageMode and costTime are members inherited from DecodeListener, not locals
                // of this method.
                reportQrCodeScan(isImageMode, costTime, result);
            }

            @Override
            public void onError(String msg, @Nullable Throwable throwable) {
                // Decode errors go only to EnsureManager; the caller's callback is not invoked on
                // this path.
                EnsureManager.ensureNotReachHere(throwable, msg);
            }
        }));
    }

    public void startDecodeFile(File file, IBarcodeCallback codeCallback) {
        // A missing file is answered at once, before the settings switch is checked.
        if (file == null || !file.exists()) {
            TLog.e("QrcodeManager", "startDecodeFile: file is invalid");
            onCallback(codeCallback, null);
            return;
        }
        startDecodeFile(file.getPath(), codeCallback);
    }


    public void startDecodeFile(String filePath, IBarcodeCallback codeCallback) {
        // Defaults to non-image mode.
        startDecodeFile(filePath, false, codeCallback);
    }


    public void startDecodeFile(final String filePath, boolean isImageMode, IBarcodeCallback codeCallback) {
        TLog.i("QrcodeManager", "[startDecodeFile]");

        if (!checkSwitchAndCallback(codeCallback)) return;

        if (TextUtils.isEmpty(filePath)) {
            TLog.e("QrcodeManager", "startDecodeFile: filePath is is empty");
            onCallback(codeCallback, null);
            return;
        }

        // The cache is keyed by the raw path string, so the same file reached through a different
        // path string is decoded again.
        if (tryGetCacheAndCallback(codeCallback, filePath)) return;

        TLog.i("QrcodeManager", "startDecodeFile filePath: " + filePath);
        TTExecutors.getIOThreadPool().submit(new DecodeRunnable(filePath, isImageMode, new DecodeListener(true) {
            @Override
            public void onResult(DecodeResult decodeResult) {
                IResult result = new Result(decodeResult);
                // Caching before the callback lets a repeat request for this path be served by
                // tryGetCacheAndCallback without decoding.
                QrCodeCache.getInstance().putCache(filePath, result);
                onCallback(codeCallback, result);
                // Inside the listener, isImageMode resolves to the DecodeListener member, which
                // shadows this method's parameter of the same name.
                reportQrCodeScan(isImageMode, costTime, result);
            }

            @Override
            public void onError(String msg, @Nullable Throwable throwable) {
                EnsureManager.ensureNotReachHere(throwable, msg);
            }
        }));
    }

    /**
     * Returns true when work may go on; when disabled it answers the callback itself, so callers
     * only need to return.
     */
    private boolean checkSwitchAndCallback(IBarcodeCallback codeCallback) {
        boolean disable = disable();
        if (disable) {
            onCallback(codeCallback, null);
        }
        return !disable;
    }

    /**
     * Every answer to a caller passes through here: a null result is replaced by a Result built
     * from DecodeResultUtils.toDecodeResult(null), then run through the registered interceptors.
     * The event is logged even when codeCallback is null.
     */
    public void onCallback(IBarcodeCallback codeCallback, IResult result) {
        AppLogNewUtils.onEventV3("onCallback", null);
        ALog.i("QrcodeManager", "onCallback");

        if (codeCallback != null) {
            IResult newResult = result == null ? new Result(DecodeResultUtils.toDecodeResult(null)) : result;
            // The caller receives whatever result the interceptor chain passes to callback, which
            // need not be newResult.
            QrCodeResultHandleInterceptorManager.getInstance().handleByInterceptors(newResult, new IBarcodeHandleInterceptor.IBarcodeHandleInterceptorCallback() {
                @Override
                public void callback(IResult result) {
                    codeCallback.barcodeResult(result);
                }
            });
        }
    }

    /**
     * Takes ownership of the pending camera callback and clears mCallback, so scenes created by a
     * second call deliver results to no caller.
     */
    IScanScenes createScanScenes(final Context context) {
        final IBarcodeCallback callback = mCallback;
        mCallback = null;
        return new IScanScenes() {
            // Last delivered result, kept so that onClose can pass its text to
            // QrManagerDepend.parseTextToken.
            private IResult mResult;

            @Override
            public void onResult(@NonNull IResult result, boolean success) {
                mResult = result;
                if (context instanceof Activity) {
                    Intent intent = new Intent();
                    // The cast requires every result reaching here to be this package's Result,
                    // which is Serializable and so can be carried as an intent extra.
                    intent.putExtra("result", (Result) result);
                    ((Activity) context).setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
                }
                // The activity result is set before the callback on every onResult, so the last
                // call decides what the activity returns.
                onCallback(callback, result);
            }

            @Override
            public void onClose() {
                // Nothing is parsed if the screen closes before any result arrived.
                if (mResult != null) {
                    QrManagerDepend.parseTextToken(mResult.getDataStr());
                }
            }
        };
    }

    public void startDecodeUrl(String url, IBarcodeCallback codeCallback) {
        TLog.i("QrcodeManager", "[startDecodeUrl]");

        if (!checkSwitchAndCallback(codeCallback)) return;

        if (StringUtils.isEmpty(url)) {
            TLog.e("QrcodeManager", "url is empty");
            onCallback(codeCallback, null);
            return;
        }

        // A cache hit under the URL answers the caller without touching the image cache or the
        // network.
        if (tryGetCacheAndCallback(codeCallback, url)) return;

        Uri uri = Uri.parse(url);
        // Prefers the image already on disk and decodes it through the file path, which caches the
        // result under the file path rather than under this URL.
        if (FrescoUtils.isImageDownloaded(uri)) {
            File cachedImageOnDisk = FrescoUtils.getCachedImageOnDisk(uri);
            if (cachedImageOnDisk != null && cachedImageOnDisk.exists()) {
                startDecodeFile(cachedImageOnDisk, codeCallback);
                return;
            }
        }

        // Otherwise the image is downloaded as a bitmap and decoded with a wrapper callback that
        // caches the result under the URL before answering the caller.
        FrescoUtils.downLoadImage(uri, new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                TLog.i("QrcodeManager", "onNewResultImpl: ready startDecodeBitmap");
                startDecodeBitmap(bitmap, new IBarcodeCallback() {
                    @Override
                    public void barcodeResult(IResult result) {
                        // Non-null results are cached and then sent back through onCallback, so on
                        // this path the interceptor chain runs twice: once for the wrapper and
                        // once for the caller.
                        if (result != null) {
                            QrCodeCache.getInstance().putCache(url, result);
                            onCallback(codeCallback, result);
                        }
                    }
                });
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                TLog.e("QrcodeManager", "onFailureImpl");
                // A failed download gets the same answer as any other failure.
                onCallback(codeCallback, null);
            }
        });
    }

    /**
     * Returns true only when a picker was launched; the context must really be an Activity because
     * the pick comes back as an activity result with request code 1.
     */
    public boolean openAlbum(Context activity) {
        if (!(activity instanceof Activity)) {
            return false;
        }
        IMineService mineService = ServiceManager.getService(IMineService.class);
        // The system document picker is used only when the mine service exists and enables it;
        // otherwise the in-app media chooser route is tried.
        if (mineService != null && mineService.enableSinglePicOpenSystemAlbum()) {
            // 系统相册
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("image/*");
            ((Activity) activity).startActivityForResult(intent, 1);
            return true;
        }
        Intent intent = SmartRouter.buildRoute(activity, "sslocal://mediachooser/chooser").buildIntent();
        if (intent != null) {
            // Limits the chooser to one image and marks the launch as coming from the scanner.
            intent.putExtra("max_image_count", 1);
            intent.putExtra("activity_trans_type", 3);
            intent.putExtra("from_qr_scan", true);
            ((Activity) activity).startActivityForResult(intent, 1);
            return true;
        }
        // The route built no intent, so nothing was opened.
        return false;
    }

    /**
     * Works for any string key; file paths and URLs share the same QrCodeCache entries.
     */
    public boolean tryGetCacheAndCallback(IBarcodeCallback codeCallback, String url) {
        IResult cache = QrCodeCache.getInstance().getCache(url);
        if (cache != null) {
            onCallback(codeCallback, cache);
            return true;
        }
        return false;
    }

    public void startEncode(String urlStr, int sizePx, boolean isWebP, EncodeCallback callback) {
        // Plain encode with no sampling size and no logo.
        startEncode(urlStr, sizePx, 0, null, isWebP, callback);
    }

    public void startEncode(String urlStr, int outputSizePx, int sampleSizePx, Bitmap logo, boolean isWebP, EncodeCallback callback) {
        if (disable()) {
            // Even when disabled the caller is answered, with an EncodeResult holding no bitmap.
            callback.onEncodeResult(new EncodeResult(null));
            return;
        }
        // Adapts the library's encode callback to the API's EncodeCallback, copying only the
        // bitmap across.
        EncodeRunnable runnable = new EncodeRunnable(urlStr, outputSizePx, sampleSizePx, logo, new com.android.bytedance.qrscan.barcodescanner.EncodeCallback() {
            @Override
            public void onCallback(com.android.bytedance.qrscan.barcodescanner.EncodeResult encodeResult) {
                if (callback != null) {
                    callback.onEncodeResult(new EncodeResult(encodeResult.bitmap));
                }
                // The creation event is logged even when no callback was given.
                AppLogNewUtils.onEventV3("qr_code_create", null);
            }
        });

        // The WebP flag only picks the thread: true queues the work on the normal executor, and
        // false runs the encode on the calling thread.
        if (isWebP) {
            TTExecutors.getNormalExecutor().submit(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * In debug mode the code is never disabled; otherwise missing settings count as disabled.
     */
    public boolean disable() {
        // 非工程模式下settings关闭
        if (sIsProjectMode) {
            return false;
        }
        // ScanSetting comes from SettingsManager; the model it returns may be null, which the
        // check below handles.
        ScanSettingModel model = ((ScanSetting) SettingsManager.obtain(ScanSetting.class)).getScanSettingModel();
        if (model == null) {
            TLog.w("QrcodeManager", "[disable]: model is null");
            return true;
        }
        return model.disable;
    }

    /**
     * Unlike disable(), missing settings here mean image mode is off, and debug mode is not
     * consulted.
     */
    public boolean enableImageMode() {
        ScanSettingModel model = ((ScanSetting) SettingsManager.obtain(ScanSetting.class)).getScanSettingModel();
        if (model == null) {
            return false;
        }
        return model.enableImageMode;
    }

    public void startShowText(Context context, String text) {
        if (context == null) {
            TLog.e("QrcodeManager", "context is null");
            return;
        }
        Intent intent = new Intent(context, TextShowActivity.class);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or the
        // platform refuses the launch.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("text_show_key", text);
        context.startActivity(intent);
    }

    public void reportScanResultEvent(IResult result) {
        // Only successful scans are reported, with the decoded text sent as scan_result.
        if (result != null && result.isSuccess()) {
            AppLogNewUtils.onEventV3("qr_code_result", jsonPut(null, "scan_result", result.getDataStr()));
        }
    }

    public void reportScanClickEvent() {
        AppLogNewUtils.onEventV3("mine_tab_click", jsonPut(null, "click_type", "qr_code"));
    }

    public void reportSuccessJumpEvent(IResult result) {
        // result must be non-null; an empty data string reports nothing.
        String dataStr = result.getDataStr();
        if (StringUtils.isEmpty(dataStr)) {
            return;
        }
        String jumpDestination;
        // Order matters, and this test uses contains, not startsWith: micro app or game links win
        // over the code-type check, which wins over needJump, and anything else counts as plain
        // text. For example, an https link from a code of type 1 yields advertise_page.
        if (dataStr.contains("sslocal://microapp") || dataStr.contains("sslocal://microgame")) {
            jumpDestination = "micro_app";
        } else if (result.isDouYinCode()) {
            jumpDestination = "homepage";
        } else if (result.needJump()) {
            jumpDestination = "advertise_page";
        } else {
            jumpDestination = "word";
        }
        AppLogNewUtils.onEventV3("qr_code_jump", jsonPut(null, "jump_destination", jumpDestination));
    }

    public void reportPictureScanEvent(JSONObject json) {
        // A null payload is sent as an empty JSON object.
        AppLogNewUtils.onEventV3("qr_scan", json == null ? new JSONObject() : json);
    }

    public void addBarcodeCodeHandleInterceptor(IBarcodeHandleInterceptor interceptor) {
        QrCodeResultHandleInterceptorManager.getInstance().addInterceptor(interceptor);
    }

    public View getQrScanView(Activity context, IBarcodeCallback callback) {
        // Each call creates a new QrScanView bound to the given callback; the preview methods
        // below act only on views of that type and ignore any other view.
        return new QrScanView(context, callback);
    }

    public void qrScanPreviewResume(View view) {
        if (view instanceof QrScanView) {
            ((QrScanView) view).onResume();
        }
    }

    public void qrScanPreviewPause(View view) {
        if (view instanceof QrScanView) {
            ((QrScanView) view).onPause();
        }
    }

    public void qrScanPreviewDestroy(View view) {
        if (view instanceof QrScanView) {
            ((QrScanView) view).onDestroy();
        }
    }

    public void qrScanPreviewChangeTorch(View view, boolean status) {
        if (view instanceof QrScanView) {
            ((QrScanView) view).onChangeTorch(status);
        }
    }

    /**
     * Creates the object when it is null; a failed put is swallowed and the object is returned
     * without the key.
     */
    private JSONObject jsonPut(JSONObject json, String key, String value) {
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put(key, value);
        } catch (JSONException ignore) {
        }

        return json;
    }

    /**
     * result must be non-null; costTime is recorded as given.
     */
    public void reportQrCodeScan(boolean imageMode, long costTime, IResult result) {
        JSONObject json = new JSONObject();
        try {
            json.put("is_image_mode", imageMode);
            json.put("cost_time", costTime);
            json.put("success", result.isSuccess());
        } catch (JSONException ignore) {
        }
        AppLogNewUtils.onEventV3("qr_code_scan", json);
    }

    private void initLog() {
        // Routes the library's QrLogger output into TLog, dropping debug-level messages.
        QrLogger.sink = new LogSink() {
            @Override
            public void d(String TAG, String message) {
            }

            @Override
            public void i(String TAG, String message) {
                TLog.i(TAG, message);
            }

            @Override
            public void w(String TAG, String message) {
                TLog.w(TAG, message);
            }

            @Override
            public void w(String TAG, Throwable t) {
                TLog.w(TAG, t);
            }

            @Override
            public void w(String TAG, String msg, Throwable t) {
                TLog.w(TAG, msg, t);
            }

            @Override
            public void e(String TAG, Throwable t) {
                TLog.e(TAG, t);
            }

            @Override
            public void e(String TAG, String message) {
                TLog.e(TAG, message);
            }

            @Override
            public void e(String TAG, String msg, Throwable t) {
                TLog.e(TAG, msg, t);
            }
        };
    }

}
