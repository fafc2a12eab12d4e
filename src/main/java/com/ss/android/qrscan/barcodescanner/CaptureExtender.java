/*
 * Extends the scan activity with extra behaviour: refocusing driven by a sensor, network
 * reminders, tap and pinch gestures for focus and zoom, decoding a photo picked from the gallery,
 * sizing the decode region from a layout, and reminders about low light. Each entry point first
 * checks that an activity reference is held, and callbacks that run later repeat that check.
 * onCreate must run before onResume and onPause, because those use the sensor controller with no
 * null check. onCreate registers with the network monitor and onDestroy unregisters. Both photo
 * paths end the same way on success: remind the user, hand the result to the scene, report it,
 * then mark the activity to finish on jump.
 */
package com.ss.android.qrscan.barcodescanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.StringRes;

import com.android.bytedance.qrscan.barcodescanner.DecoratedBarcodeView;
import com.android.bytedance.qrscan.barcodescanner.ScanRegion;
import com.android.bytedance.qrscan.barcodescanner.SensorController;
import com.android.bytedance.qrscan.barcodescanner.camera.BrightnessMonitor;
import com.bytedance.android.gaia.util.PadActionHelper;
import com.bytedance.article.common.monitor.TLog;
import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.common.utility.concurrent.TTExecutors;
import com.bytedance.news.common.settings.SettingsManager;
import com.ss.android.qrscan.api.IBarcodeCallback;
import com.ss.android.qrscan.api.IResult;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CaptureExtender implements NetworkStatusSingletonMonitor.NetworkStatusClient {
    /**
     * Created in onCreate. onResume and onPause dereference it without a null check, so onCreate
     * must have run with an active activity first.
     */
    private SensorController mSensorController;
    /**
     * Kept in a field so the listener can remove itself after its first callback. It is cleared to
     * null afterwards.
     */
    ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
    public CaptureActivity mActivity;

    public CaptureExtender(CaptureActivity activity) {
        mActivity = activity;
    }

    /**
     * The gate used by every entry point and every deferred callback. It only tests whether an
     * activity reference is held.
     */
    public boolean isActive() {
        return mActivity != null;
    }

    public void onCreate() {
        if (!isActive()) {
            return;
        }

        mSensorController = new SensorController(mActivity);
        // The sensor controller requests a refocus through this callback, for example after it
        // detects that the device has moved.
        mSensorController.setAutoFocusCallback(new SensorController.AutoFocusCallback() {

            @Override public void autoFocus() {
                if (!isActive()) {
                    return;
                }
                mActivity.restartFocus();
            }
        });
        // Once registered, connectivity changes reach onNetworkStatusChanged and then the
        // activity's network reminder, until onDestroy unregisters.
        NetworkStatusSingletonMonitor.getInstance(mActivity)
                .registerClient(this);
    }

    public void onResume() {
        mSensorController.start();
    }

    public void onPause() {
        mSensorController.stop();
    }

    public void onDestroy() {
        if (!isActive()) {
            return;
        }
        NetworkStatusSingletonMonitor.getInstance(mActivity)
                .unregisterClient(this);
    }

    public void showAttentionDialog(@StringRes int titleId, @StringRes int positiveButtonId) {
        if (!isActive()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(mActivity.getString(titleId));
        builder.setPositiveButton(mActivity.getString(positiveButtonId),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isActive()) {
                            return;
                        }
                        mActivity.finish();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setCancelable(true);
        // Dismissal by the back key or an outside touch reaches only this listener, so every way
        // of closing the dialog ends the activity.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!isActive()) {
                    return;
                }
                mActivity.finish();
            }
        });
        alertDialog.show();
    }

    public void initGestureListener(View viewForTouch) {
        if (!isActive()) {
            return;
        }
        if (viewForTouch == null) {
            return;
        }

        viewForTouch.setOnTouchListener(new GestureListener());
    }

    /**
     * Picks the decode path by URI scheme. A "content" URI is decoded from a stream; anything
     * else, including no URI at all, falls back to the file path list in the "extra_images" extra.
     */
    public void handleSelectPhoto(Intent data, final IScanScenes scanScenes) {
        if (!isActive()) {
            return;
        }

        if (data.getData() != null
                && "content".equals(data.getData().getScheme())) {
            handleSelectPhotoWithUri(data, scanScenes);
        } else {
            handleSelectPhotoWithFilePath(data, scanScenes);
        }
    }

    private void handleSelectPhotoWithUri(Intent data, final IScanScenes scanScenes) {
        final Uri imageUri = data.getData();
        if (imageUri == null) {
            TLog.e("CaptureExtender", "[handleSelectPhoto] results is empty");
            return;
        }
        // Opening and decoding the stream run on the IO pool, off the calling thread.
        TTExecutors.getIOThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                if (!isActive()) {
                    return;
                }

                InputStream is = null;
                try {
                    is = mActivity.getContentResolver().openInputStream(imageUri);
                    // If decodeStream cannot decode the data it returns null, and then no decode
                    // is started.
                    final Bitmap originBm = BitmapFactory.decodeStream(is);
                    if (originBm != null) {
                        QrcodeManager.getInstance()
                                .startDecodeBitmap(originBm, new IBarcodeCallback() {
                                    @Override
                                    public void barcodeResult(IResult result) {
                                        // The bitmap is recycled before the activity check, so it
                                        // is freed even when the activity is gone.
                                        originBm.recycle();
                                        if (!isActive()) {
                                            return;
                                        }
                                        if (!result.isSuccess()) {
                                            mActivity.remindPictureProblem();
                                        } else {
                                            mActivity.remindJump();
                                            scanScenes.onResult(result, true);
                                            QrcodeManager.getInstance().reportScanResultEvent(result);
                                            QrcodeManager.getInstance().reportSuccessJumpEvent(result);
                                            mActivity.willFinishWhenJump();
                                        }
                                    }
                                });
                    }
                } catch (Exception e) {
                    TLog.e("CaptureExtender", "[handleSelectPhoto] read image uri failed");
                } finally {
                    // Runs whether openInputStream failed, decoding threw, or decoding succeeded;
                    // safelyClose accepts null.
                    safelyClose(is);
                }
            }
        });
    }

    private void handleSelectPhotoWithFilePath(Intent data, final IScanScenes scanScenes) {
        // Only the first path in the list is decoded.
        ArrayList<String> results = data.getStringArrayListExtra("extra_images");
        if (results == null || results.isEmpty()) {
            TLog.w("CaptureExtender", "[handleSelectPhoto] results is empty");
            return;
        }
        ScanSetting clsScanSetting = SettingsManager.obtain(ScanSetting.class);
        ScanSettingModel settingModel = clsScanSetting.getScanSettingModel();
        // A missing settings model counts as the retry being off.
        boolean enableRetryRegLongImageBottom = settingModel != null && settingModel.enableRetryRegLongImageBottom;
        QrcodeManager.getInstance()
                .startDecodeFile(results.get(0), enableRetryRegLongImageBottom, new IBarcodeCallback() {
                    @Override
                    public void barcodeResult(IResult result) {
                        if (!isActive()) {
                            return;
                        }
                        if (!result.isSuccess()) {
                            mActivity.remindPictureProblem();
                        } else {
                            mActivity.remindJump();
                            scanScenes.onResult(result, true);
                            QrcodeManager.getInstance().reportScanResultEvent(result);
                            QrcodeManager.getInstance().reportSuccessJumpEvent(result);
                            mActivity.willFinishWhenJump();
                        }
                    }
                });
    }

    /**
     * Does nothing on null. An IOException from close is printed and swallowed, so callers in
     * finally blocks never throw from here.
     */
    public void safelyClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 初始化decodeArea的变化监听
    public void initDecodeAreaListener(final View targetView) {
        if (!isActive()) {
            return;
        }
        if (targetView == null) {
            return;
        }
        // Pad形态下不支持识别框的自定义
        if (PadActionHelper.isPad(targetView.getContext())) {
            return;
        }

        // A one-shot listener: at the first global layout the target has a real position and size,
        // so the region is measured once and the listener then unregisters itself.
        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ScanRegion decodeArea = getDecodeArea(targetView);
                // 稍微扩大识别框范围
                decodeArea.scale(1.2f);
                mActivity.setDecodeArea(decodeArea);
                // removeOnGlobalLayoutListener exists only from API 16; older releases use the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= 16) {
                    targetView.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(mLayoutListener);
                } else {
                    targetView.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(mLayoutListener);
                }
                mLayoutListener = null;
            }
        };
        targetView.getViewTreeObserver()
                .addOnGlobalLayoutListener(mLayoutListener);
    }


    // 按屏幕尺寸计算目标视图所占的相对解码区域
    public ScanRegion getDecodeArea(View targetView) {
        if (!isActive()) {
            return null;
        }

        if (targetView == null) {
            return null;
        }

        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        if (dm == null) {
            return null;
        }
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        float left = (float) targetView.getLeft() / (float) screenWidth;
        float top = (float) targetView.getTop() / (float) screenHeight;
        float width = (float) targetView.getWidth() / (float) screenWidth;
        float height = (float) targetView.getHeight() / (float) screenHeight;
        return new ScanRegion(left, top, width, height);
    }

    // 初始化灯光感应监听
    public void initLightListener(DecoratedBarcodeView barcodeView) {
        if (!isActive()) {
            return;
        }
        if (barcodeView == null) {
            return;
        }

        // Without a camera flash, no light listener is installed, so there is neither a low-light
        // reminder nor hiding of it.
        PackageManager pm = mActivity.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return;
        }

        // One runnable is reused for every change. Each callback overwrites mIsBright before
        // posting, so a run still queued uses the latest value.
        final BrigthRunnable runnable = new BrigthRunnable();
        barcodeView.setLightListener(new BrightnessMonitor.BrightnessListener() {
            @Override
            public void onBrightChange(boolean isBright) {
                // Checks a local copy so the null and finishing tests apply to the same reference.
                Activity activity = mActivity;
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                runnable.mIsBright = isBright;
                activity.runOnUiThread(runnable);
            }
        });
    }

    /**
     * Runs on the UI thread. Bright light hides the light prompt; dark light shows the reminder
     * unless the mask is showing.
     */
    class BrigthRunnable implements Runnable {
        public boolean mIsBright;

        @Override
        public void run() {
            if (!isActive()) {
                return;
            }

            if (mIsBright) {
                mActivity.hideLight();
            } else {
                // 如果遮罩出现了，不提示外部光线过低
                if (!mActivity.hasMask()) {
                    mActivity.remindLight();
                }
            }
        }
    }

    @Override
    public void onNetworkStatusChanged(NetworkUtils.NetworkType networkType) {
        if (!isActive()) {
            return;
        }
        // Only the availability flag is passed on, not the network type.
        mActivity.remindNetwork(networkType.isAvailable());
    }

    /**
     * A single tap schedules a refocus 300 ms later. A second tap within 300 ms cancels that
     * refocus and requests zoom action 3. Two-finger spreading requests action 1 and pinching
     * requests action 2.
     */
    public class GestureListener implements View.OnTouchListener {

        /**
         * Bound to the main looper. Any delivered message restarts focus; only what 1 is sent and
         * removed.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (!isActive()) {
                    return;
                }
                mActivity.restartFocus();
            }
        };
        private float mOldDistance;
        private long mLastTouchTime;
        /**
         * Double-tap window in milliseconds, also used as the delay before a single-tap refocus.
         */
        private int mMaxDoubleTouchInterval = 300;
        /**
         * Dead zone in pixels: spacing changes of up to 5 px in either direction are ignored.
         */
        private int mFaultTolerance = 5;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While the mask is shown, returning false leaves the touch unconsumed.
            if (isActive() && mActivity.hasMask()) {
                return false;
            }

            int pointerCount = event.getPointerCount();
            // Example: taps at 0 ms and 250 ms give a diff of 250, under 300, so the pending
            // refocus is cancelled and the view zooms. Taps 400 ms apart each schedule a refocus.
            // The first tap ever compares against 0, so it always takes the single-tap path.
            if (pointerCount == 1 && event.getAction() == MotionEvent.ACTION_DOWN) {
                long timeNow = SystemClock.elapsedRealtime();
                long diff = timeNow - mLastTouchTime;
                if (diff < mMaxDoubleTouchInterval) {
                    mHandler.removeMessages(1);
                    mActivity.changeZoomByGesture(3);
                } else {
                    mHandler.sendEmptyMessageDelayed(1, mMaxDoubleTouchInterval);
                }
                mLastTouchTime = timeNow;
            } else if (pointerCount >= 2) {
                // Masking strips the pointer index bits, so ACTION_POINTER_DOWN matches for any
                // finger.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Sets the baseline spacing when a second finger lands.
                        mOldDistance = getFingerSpacing(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float newDistance = getFingerSpacing(event);
                        if (newDistance == -1) {
                            return false;
                        }
                        // Example: with a baseline of 200, a spacing of 210 (above 205) zooms with
                        // action 1 and becomes the new baseline. A spacing of 202 returns false
                        // and keeps 200, so slow drift adds up until it passes 5 px.
                        if (newDistance > (mOldDistance + mFaultTolerance)) {
                            mActivity.changeZoomByGesture(1);
                        } else if (newDistance < (mOldDistance - mFaultTolerance)) {
                            mActivity.changeZoomByGesture(2);
                        } else {
                            return false;
                        }
                        mOldDistance = newDistance;
                        break;
                }
            }
            return true;
        }

        /**
         * Distance between the first two pointers, or -1 when fewer than two are down.
         */
        private float getFingerSpacing(MotionEvent event) {
            if (event.getPointerCount() >= 2) {
                return distance(event.getX(0),
                        event.getY(0),
                        event.getX(1),
                        event.getY(1));
            }
            return -1;
        }

        float distance(float x0, float y0, float x1, float y1) {
            float x = x0 - x1;
            float y = y0 - y1;
            return (float) Math.sqrt(x * x + y * y);
        }
    }
}
