/*
 * Opens the back camera and runs every camera operation as a task on the CameraThread, reporting
 * to the BarcodeView listener through posts to the main thread. open configures the camera and
 * chooses its size, and startPreview must come after previewSized because it uses the camera open
 * set. Frame, torch, zoom and focus tasks check the camera field first, and close clears that
 * field before releasing, so tasks queued behind close find no camera and do nothing. camera,
 * previewing and previewSize are volatile because they are also read outside the camera thread.
 */
package com.android.bytedance.qrscan.barcodescanner.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.android.bytedance.qrscan.barcodescanner.BarcodeView;
import com.android.bytedance.qrscan.barcodescanner.CameraResult;
import com.android.bytedance.qrscan.barcodescanner.QrLogger;
import com.android.bytedance.qrscan.barcodescanner.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * One opening of the back camera. Every camera call runs on the CameraThread; the state listener
 * hears of it on the main thread.
 */
public class CameraSession {
    private final CameraThread cameraThread = CameraThread.getInstance();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CameraSizeSelector sizeSelector;
    private final BarcodeView.StateListener stateListener;
    private volatile Camera camera;
    private volatile boolean previewing;
    private volatile Size previewSize;
    private boolean rotated;

    public CameraSession(CameraSizeSelector sizeSelector, BarcodeView.StateListener stateListener) {
        this.sizeSelector = sizeSelector;
        this.stateListener = stateListener;
    }

    /**
     * Opens the back camera and chooses its preview size; previewSized follows, or cameraError.
     */
    public void open() {
        cameraThread.openAndPost(new Runnable() {
            @Override
            public void run() {
                try {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    // camera is set before configure runs, so configure works on it directly; any
                    // failure, including having no back camera, ends in cameraError.
                    camera = Camera.open(backCamera(info));
                    configure(info);
                    mainHandler.post(stateListener::previewSized);
                } catch (final Exception e) {
                    mainHandler.post(() -> stateListener.cameraError(e));
                }
            }
        });
    }

    /**
     * The id of the first back camera, whose description is left in info.
     */
    private static int backCamera(Camera.CameraInfo info) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        throw new RuntimeException("no back camera");
    }

    private void configure(Camera.CameraInfo info) {
        // The rotation of the camera image against the display: a camera mounted at 90 with a
        // selector rotation of 0 gives 90, so rotated is true; a selector rotation of 1 gives 0.
        int orientation = (info.orientation - sizeSelector.getRotation() * 90 + 360) % 360;
        camera.setDisplayOrientation(orientation);
        rotated = orientation % 180 != 0;
        Camera.Parameters parameters = camera.getParameters();
        List<Size> sizes = new ArrayList<>();
        List<Camera.Size> supported = parameters.getSupportedPreviewSizes();
        if (supported != null) {
            for (Camera.Size size : supported) {
                sizes.add(new Size(size.width, size.height));
            }
        }
        // When the camera lists no sizes it keeps its own preview size.
        if (!sizes.isEmpty()) {
            Size best = sizeSelector.pickBestSize(sizes, rotated);
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
        // Reads the size back after setParameters so previewSize is the one the camera holds; it
        // is set last, so a non-null display size means configuring has finished.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewSize = new Size(size.width, size.height);
    }

    /**
     * The preview size as the display shows it.
     */
    public Size getDisplaySize() {
        Size size = previewSize;
        // When rotated, the display sees the sides swapped, so a 640x480 preview is reported
        // transposed.
        return size == null || !rotated ? size : size.transpose();
    }

    public void startPreview(final PreviewTarget target) {
        cameraThread.post(() -> {
            try {
                target.bindPreview(camera);
                camera.startPreview();
                // Set before previewStarted is posted, so frame requests made once BarcodeView
                // hears of it find the preview running.
                previewing = true;
                mainHandler.post(stateListener::previewStarted);
            } catch (final Exception e) {
                mainHandler.post(() -> stateListener.cameraError(e));
            }
        });
    }

    public boolean isOpen() {
        return camera != null && previewing;
    }

    /**
     * Hands the next preview frame (NV21, in the camera's own orientation) to the callback.
     */
    public void requestPreviewFrame(final ResultCallback callback) {
        cameraThread.post(() -> {
            Camera current = camera;
            // A request made while closed or not previewing is dropped, and the callback hears
            // neither success nor error.
            if (current == null || !previewing) {
                return;
            }
            try {
                // One shot: one frame per request, so the caller asks again for each frame. The
                // size given is previewSize in the camera's own orientation, matching the NV21
                // rows, not the display size.
                current.setOneShotPreviewCallback((data, c) -> {
                    Size size = previewSize;
                    callback.onSuccess(new CameraResult(data, size.width, size.height, CameraResult.FORMAT_NV21));
                });
            } catch (Exception e) {
                callback.onError(e);
            }
        });
    }

    public void setTorch(final boolean on) {
        withParameters(parameters -> {
            List<String> modes = parameters.getSupportedFlashModes();
            String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            // A mode the camera does not list leaves the flash setting as it was; the parameters
            // are still written back.
            if (modes != null && modes.contains(mode)) {
                parameters.setFlashMode(mode);
            }
        });
    }

    /**
     * 1 zooms in a step, 2 out a step, 3 (double tap) zooms half way in, or back out when zoomed.
     */
    public void changeZoom(final int action) {
        withParameters(parameters -> {
            if (!parameters.isZoomSupported()) {
                return;
            }
            int max = parameters.getMaxZoom();
            int zoom = parameters.getZoom();
            // A tenth of the range, at least 1: a max of 30 gives step 3, so zoom 29 plus a step
            // is clamped to 30; a max of 5 gives step 1.
            int step = Math.max(1, max / 10);
            if (action == 1) {
                zoom += step;
            } else if (action == 2) {
                zoom -= step;
            } else if (action == 3) {
                // A double tap from 0 goes to 15 of 30, and any other zoom returns to 0; an
                // unknown action leaves the zoom as read.
                zoom = zoom == 0 ? max / 2 : 0;
            }
            parameters.setZoom(Math.max(0, Math.min(max, zoom)));
        });
    }

    public void autoFocus() {
        cameraThread.post(() -> {
            Camera current = camera;
            if (current != null && previewing) {
                try {
                    // Cancelling first lets a new focus start even while one is running; the
                    // outcome callback does nothing.
                    current.cancelAutoFocus();
                    current.autoFocus((success, c) -> { });
                } catch (RuntimeException ignored) {
                    // focusing is a hint; a camera that refuses it keeps scanning
                }
            }
        });
    }

    /**
     * Stops the preview and releases the camera; cameraClosed follows.
     */
    public void close() {
        cameraThread.post(() -> {
            Camera current = camera;
            // Cleared before release so any task after this one sees no camera.
            camera = null;
            if (current != null) {
                if (previewing) {
                    previewing = false;
                    current.stopPreview();
                    mainHandler.post(stateListener::previewStopped);
                }
                current.release();
            }
            // Posted even when no camera was opened, so BarcodeView always hears that the session
            // closed.
            mainHandler.post(stateListener::cameraClosed);
            cameraThread.release();
        });
    }

    private void withParameters(final ParametersChange change) {
        // Reading, changing and writing the parameters in one camera-thread task keeps changes
        // from overlapping one another.
        cameraThread.post(() -> {
            Camera current = camera;
            if (current != null) {
                try {
                    Camera.Parameters parameters = current.getParameters();
                    change.apply(parameters);
                    current.setParameters(parameters);
                } catch (RuntimeException e) {
                    // a setting the camera refuses leaves the preview as it was
                    QrLogger.warn("CameraSession", e);
                }
            }
        });
    }

    private interface ParametersChange {
        void apply(Camera.Parameters parameters);
    }
}
