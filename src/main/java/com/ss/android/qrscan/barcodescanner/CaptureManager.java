/*
 * Manages the camera lifecycle of CaptureActivity. It opens the camera on resume, asking for the
 * runtime camera permission from Android M onward, pauses it on pause, and forwards decode, zoom
 * and focus calls to the barcode view. A state listener registered in the constructor turns camera
 * errors into an exit dialog and a camera-closed event into a deferred finish. The destroyed and
 * finishWhenClosed flags keep dialogs from appearing once the activity is ending. Only the first
 * failed permission check of an instance asks for the permission. After that, a reminder appears
 * only if the user was sent to the system settings.
 */
package com.ss.android.qrscan.barcodescanner;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.android.bytedance.qrscan.barcodescanner.BarcodeView;
import com.android.bytedance.qrscan.barcodescanner.DecoratedBarcodeView;
import com.android.bytedance.qrscan.barcodescanner.DecodeListener;
import com.ss.android.common.app.permission.PermissionsManager;
import com.ss.android.common.app.permission.PermissionsResultAction;
import com.ss.android.qrscan.R;

/**
 * 实现扫描功能的Manager，负责启动摄像机和关闭它，以及解码识别的生命周期。它还处理一些生命周期和错误处理。
 *
 * </p>实例化这个类, 然后 call {@link #onResume()}, {@link #onPause()}
 *和{@link #onDestroy()} 方法需要提供生命周期。
 */
public class CaptureManager {
    /**
     * Static and settable, but not read by the permission request path in this class.
     */
    private static int cameraPermissionReqCode = 250;

    private boolean returnBarcodeImagePath;
    public CaptureActivity activity;
    public DecoratedBarcodeView barcodeView;
    /**
     * -1 means not yet locked. onSaveInstanceState stores the current value.
     */
    private int orientationLock = -1;
    /**
     * Bound to the looper of the constructing thread. onDestroy drops all its pending work.
     */
    private Handler handler;
    private boolean destroyed;

    /**
     * The state listener that detects various events of {@link BarcodeView}.
     */
    private final BarcodeView.StateListener stateListener = new BarcodeView.StateListener() {
        /**
         * 相机出错时提示并退出。
         *
         * @param e the exception explaining the error
         */
        @Override
        public void cameraError(Exception e) {
            displayFrameworkBugMessageAndExit();
        }

        /* 以下API为扫码未实现的接口 */
        @Override public void previewSized() {}
        @Override public void previewStarted() {}
        @Override public void previewStopped() {}

        /**
         * 相机结束完成。
         */
        @Override public void cameraClosed() {
            // Set by closeAndFinish when the camera was still open, so finishing waits for the
            // close to complete.
            if (finishWhenClosed) {
                finish();
            }
        }
    };
    private boolean mHasGoSetting;
    public boolean finishWhenClosed;
    private boolean askedPermission = false;

    /**
     * Create a CaptureManager for the specified Activity and DecoratedBarcodeView. The Activity
     * and BarcodeView are assumed to be linked.
     *
     * @param activity The Activity used to scan
     * @param barcodeView The View used to show the Camera preview.
     */
    public CaptureManager(CaptureActivity activity, DecoratedBarcodeView barcodeView) {
        this.activity = activity;
        this.barcodeView = barcodeView;
        // Registering here means cameraError and cameraClosed reach this manager from construction
        // onward.
        barcodeView.getBarcodeView().addStateListener(stateListener);
        this.handler = new Handler();

    }

    /**
     * Performs initialization according to the Intent received.
     *
     * @param intent the Intent used with this CaptureManager.
     * @param savedInstanceState the current saved state, containing various internal status info
     */
    public void initializeFromIntent(Intent intent, Bundle savedInstanceState) {
        Window window = activity.getWindow();
        // Keeps the screen on while this window is shown, so the display does not sleep during
        // scanning.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Locks the device rotation according to the current rotation setting.
     * 锁定设备当前方向
     */
    protected void lockOrientation() {
        // Computed only once; later calls reuse the stored value. Landscape at rotation 0 or 90
        // maps to LANDSCAPE, otherwise REVERSE_LANDSCAPE. Portrait at rotation 0 or 270 maps to
        // PORTRAIT, otherwise REVERSE_PORTRAIT. Example: a portrait device at rotation 180 locks
        // to reverse portrait. Any other configuration leaves 0, the same value as
        // SCREEN_ORIENTATION_LANDSCAPE.
        if (orientationLock == -1) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            int baseOrientation = activity.getResources().getConfiguration().orientation;
            int orientation = 0;
            if (baseOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90 ?
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else if (baseOrientation == Configuration.ORIENTATION_PORTRAIT) {
                orientation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270 ?
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
            orientationLock = orientation;
        }
        activity.setRequestedOrientation(orientationLock);
    }

    /**
     * Start decoding.
     */
    public void decode(@NonNull DecodeListener listener) {
        barcodeView.decode(listener);
    }

    public void stopDecode() {
        barcodeView.stopDecoding();
    }

    /**
     * Call from Activity#onResume().
     */
    public void onResume() {
        // Runtime permissions exist only from M; on older releases the permission is granted at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            openCameraWithPermission();
        } else {
            barcodeView.startCamera();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void openCameraWithPermission() {
        // Already granted: clears any on-page reminder left from an earlier denial, then opens the
        // camera.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            activity.hideRemindPermission();
            barcodeView.startCamera();
            return;
        }

        // The request is made at most once per instance, so resuming after a denial does not show
        // the system prompt again.
        if (!askedPermission) {
            String[] permissionList = {Manifest.permission.CAMERA};
            boolean[] mustList = {true};
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(
                    activity,
                    permissionList,
                    new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            // onResume has already returned by the time the grant arrives, so the
                            // camera is started here.
                            barcodeView.startCamera();
                        }

                        @Override
                        public void onDenied(String permission) {
                            showPermissonProblem();
                        }
                    },
                    mustList,
                    "qr_scan"
            );
            askedPermission = true;
            return;
        }

        // Reached on later resumes while the permission is still missing. The reminder shows only
        // after goSetting, otherwise nothing happens.
        if (mHasGoSetting) {
            activity.showRemindPermission();
        }
    }

    /**
     * Call from Activity#onPause().
     */
    public void onPause() {
        barcodeView.pauseCamera();
    }

    /**
     * Call from Activity#onDestroy().
     */
    public void onDestroy() {
        // Read by the dialog methods so that no dialog opens after destruction.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Call from Activity#onSaveInstanceState(Bundle).
     *
     * @param outState the Bundle which should receive the current status
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("SAVED_ORIENTATION_LOCK", orientationLock);
    }

    /**
     * 调用 finish() on the Activity.
     */
    public void finish() {
        activity.finish();
    }

    /**
     * Close the camera and finish the Activity. If the camera hasn't been closed, finish will be
     * called on the closed event.
     */
    protected void closeAndFinish() {
        // If the camera is already closed the activity finishes now. Otherwise the flag defers
        // finishing to cameraClosed. pauseCamera runs in both cases.
        if (barcodeView.getBarcodeView().isCameraClosed()) {
            finish();
        } else {
            finishWhenClosed = true;
        }
        barcodeView.pauseCamera();
    }

    public void changeZoomByGesture(int action) {
        barcodeView.setZoom(action);
    }

    // 启动相机出错时提示用户并退出。
    protected void displayFrameworkBugMessageAndExit() {
        // Skips the dialog when the activity is finishing, destroyed, or waiting for the camera to
        // close. Both the button and a cancel finish the activity.
        if (activity.isFinishing() || this.destroyed || finishWhenClosed) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.scan_disable_hint_message));
        builder.setPositiveButton(R.string.scan_disable_hint_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    protected void showPermissonProblem() {
        if (activity.isFinishing() || this.destroyed || finishWhenClosed) {
            return;
        }
        CameraPermissionDialog dialog = new CameraPermissionDialog(activity,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button opens settings and sets mHasGoSetting, so the next
                        // onResume shows the reminder. Any other button shows the reminder now.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            goSetting();
                        } else {
                            activity.showRemindPermission();
                        }
                    }
                });
        // Not cancelable, so only the dialog's buttons close it and the click listener always
        // runs.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void goSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
        // Read by openCameraWithPermission on the next resume.
        mHasGoSetting = true;
    }

    public void restartFocus() {
        if (barcodeView != null) {
            barcodeView.restartFocus();
        }
    }

    public static int getCameraPermissionReqCode() {
        return cameraPermissionReqCode;
    }

    public static void setCameraPermissionReqCode(int cameraPermissionReqCode) {
        CaptureManager.cameraPermissionReqCode = cameraPermissionReqCode;
    }

}
