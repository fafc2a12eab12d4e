/*
 * Drives one camera session per resume and turns its events into a running preview and decoder.
 * resume makes a CameraSession with a fresh SessionListener, and the session's events come back on
 * the main thread, where only the current listener acts on them. The preview is asked for once the
 * session has a size and the surface has changed, in either order. The decoder starts once a
 * decode listener is set and the preview has started, again in either order. pause undoes all of
 * it but keeps the decode listener, and a success message clears that listener before handing the
 * result on.
 */
package com.android.bytedance.qrscan.barcodescanner;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.android.bytedance.qrscan.barcodescanner.camera.BrightnessMonitor;
import com.android.bytedance.qrscan.barcodescanner.camera.CameraSession;
import com.android.bytedance.qrscan.barcodescanner.camera.CameraSizeSelector;
import com.android.bytedance.qrscan.barcodescanner.camera.PreviewTarget;
import com.ss.android.qrscan.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The camera preview. It opens the camera on resume, shows the preview once the camera and the
 * surface are both ready, and decodes preview frames while a decode is asked for: the first
 * result goes to the DecodeListener and decoding then stops. All calls are on the main thread.
 */
public class BarcodeView extends FrameLayout {

    /**
     * Events of one camera session, always delivered on the main thread; listeners added with
     * addStateListener get the same events after SessionListener has acted on them.
     */
    public interface StateListener {
        void previewSized();

        void previewStarted();

        void previewStopped();

        void cameraError(Exception error);

        void cameraClosed();
    }

    /**
     * Never cleared; tell walks a copy, so a listener may add another while being told.
     */
    private final List<StateListener> stateListeners = new ArrayList<>();
    private final SurfaceView surfaceView;
    private final RotationTracker rotationTracker = new RotationTracker();
    private CameraSizeSelector sizeSelector;
    private CameraSession cameraInstance;
    private SurfaceHolder surface;
    /**
     * True until resume, and true again only when a closed session's cameraClosed arrives with no
     * newer session in place; right after pause it still reads false.
     */
    private boolean cameraClosed = true;
    /**
     * Keeps startPreview to one request per session even though previewSized and surfaceChanged
     * both try; pause resets it.
     */
    private boolean previewRequested;
    private boolean previewActive;
    private DecodeListener decodeListener;
    private ScanDecoder decoder;
    /**
     * Kept so that a decoder created later starts with the same region.
     */
    private ScanRegion decodeRegion;
    private BrightnessMonitor brightnessMonitor;

    /**
     * The listener is read once, and stopDecoding clears it and stops the decoder before onResult
     * runs. So each decode gets one result, a late success message finds no listener and is
     * dropped, and onResult may call decode again to keep scanning.
     */
    private final Handler resultHandler = new Handler(Looper.getMainLooper(), message -> {
        if (message.what == R.id.zxing_decode_succeeded) {
            DecodeListener listener = decodeListener;
            if (listener != null) {
                stopDecoding();
                listener.onResult((DecodeResult) message.obj);
            }
        }
        return true;
    });

    /**
     * Hears one camera session and tells the other listeners; a session that was closed since
     * only reports that it closed.
     */
    private class SessionListener implements StateListener {
        /**
         * Identity with the field: after pause and resume the field holds a new listener, so late
         * events of the old session are ignored; after pause alone cameraInstance is null and
         * nothing counts as current.
         */
        private boolean isCurrent() {
            return cameraInstance != null && this == sessionListener;
        }

        @Override
        public void previewSized() {
            if (isCurrent()) {
                // The session now has a display size, so a new layout can frame the surface to it;
                // the surface may already be ready, hence the preview attempt.
                requestLayout();
                startPreviewIfReady();
                tell(StateListener::previewSized);
            }
        }

        @Override
        public void previewStarted() {
            if (isCurrent()) {
                previewActive = true;
                startDecoderIfReady();
                tell(StateListener::previewStarted);
            }
        }

        @Override
        public void previewStopped() {
            // Passed on without the current check, so a closed session's stop still reaches the
            // listeners.
            tell(StateListener::previewStopped);
        }

        @Override
        public void cameraError(Exception error) {
            if (isCurrent()) {
                QrLogger.error("BarcodeView", "camera error", error);
                tell(listener -> listener.cameraError(error));
            }
        }

        @Override
        public void cameraClosed() {
            // A rotation restart calls pause and resume back to back, so the old session's
            // cameraClosed arrives while the new session is set and the flag stays false.
            cameraClosed = cameraInstance == null;
            tell(StateListener::cameraClosed);
        }
    }

    private SessionListener sessionListener;

    private void tell(Consumer<StateListener> event) {
        for (StateListener listener : new ArrayList<>(stateListeners)) {
            event.accept(listener);
        }
    }

    public BarcodeView(Context context) {
        this(context, null);
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                surface = holder;
                startPreviewIfReady();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surface = null;
            }
        });
        addView(surfaceView);
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public boolean isCameraClosed() {
        return cameraClosed;
    }

    public CameraSession getCameraInstance() {
        return cameraInstance;
    }

    /**
     * Opens the camera; the preview follows when the surface is ready.
     */
    public void resume() {
        ScanUtil.checkMainThread();
        // A second resume without pause keeps the session it has.
        if (cameraInstance != null) {
            return;
        }
        // Before the first layout, width and height are 0 and the selector gets no view size.
        Size viewSize = getWidth() > 0 && getHeight() > 0 ? new Size(getWidth(), getHeight()) : null;
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        sizeSelector = new CameraSizeSelector(rotation, viewSize);
        sessionListener = new SessionListener();
        cameraInstance = new CameraSession(sizeSelector, sessionListener);
        cameraClosed = false;
        cameraInstance.open();
        // A new display rotation needs the camera set up again.
        rotationTracker.start(getContext(), rot -> {
            if (cameraInstance != null) {
                pause();
                resume();
            }
        });
        if (brightnessMonitor != null) {
            brightnessMonitor.start();
        }
    }

    /**
     * Stops decoding and closes the camera; a decode asked for stays, and restarts with the
     * preview.
     */
    public void pause() {
        ScanUtil.checkMainThread();
        // The decoder stops before its session closes; the decode listener stays, so the next
        // previewStarted builds a new decoder.
        stopDecoder();
        rotationTracker.stop();
        if (brightnessMonitor != null) {
            brightnessMonitor.stop();
        }
        if (cameraInstance != null) {
            cameraInstance.close();
            cameraInstance = null;
        }
        // Cleared so the next session can request its own preview and the decoder waits for it.
        previewRequested = false;
        previewActive = false;
    }

    private void startPreviewIfReady() {
        // getDisplaySize is non-null only once the session has configured the camera; if the
        // surface changes first this does nothing and previewSized tries again.
        if (cameraInstance != null && !previewRequested && surface != null
                && cameraInstance.getDisplaySize() != null) {
            previewRequested = true;
            cameraInstance.startPreview(new PreviewTarget(surface));
        }
    }

    public void decode(DecodeListener listener) {
        // A decoder already running is kept; the success message goes to whichever listener the
        // field holds when it arrives.
        decodeListener = listener;
        startDecoderIfReady();
    }

    public void stopDecoding() {
        decodeListener = null;
        stopDecoder();
    }

    private void startDecoderIfReady() {
        if (decodeListener != null && previewActive && decoder == null) {
            decoder = new ScanDecoder(cameraInstance, resultHandler, decodeListener);
            decoder.setRegion(decodeRegion);
            decoder.start();
        }
    }

    private void stopDecoder() {
        if (decoder != null) {
            decoder.stop();
            decoder = null;
        }
    }

    public void setDecodeRegion(ScanRegion region) {
        decodeRegion = region;
        if (decoder != null) {
            decoder.setRegion(region);
        }
    }

    public void setBrightnessListener(BrightnessMonitor.BrightnessListener listener) {
        // Starts at once when a session exists, otherwise on the next resume.
        brightnessMonitor = new BrightnessMonitor(getContext(), listener);
        if (cameraInstance != null) {
            brightnessMonitor.start();
        }
    }

    /**
     * 1 zoom in, 2 zoom out, 3 double tap.
     */
    public void changeZoom(int zoomType) {
        if (cameraInstance != null) {
            cameraInstance.changeZoom(zoomType);
        }
    }

    public void restartFocus() {
        if (cameraInstance != null) {
            cameraInstance.autoFocus();
        }
    }

    public void setTorch(boolean on) {
        if (cameraInstance != null) {
            cameraInstance.setTorch(on);
        }
    }

    /**
     * The preview fills the view, centred and cropped, at the camera's aspect ratio.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Until the session has a size the surface covers the whole view; sizeSelector is set in
        // resume together with cameraInstance, so it is present whenever a size is.
        Size previewSize = cameraInstance == null ? null : cameraInstance.getDisplaySize();
        Rect frame = new Rect(0, 0, right - left, bottom - top);
        if (previewSize != null && frame.width() > 0 && frame.height() > 0) {
            frame = sizeSelector.getSizeStrategy().computeFramingRect(previewSize,
                    new Size(frame.width(), frame.height()));
        }
        surfaceView.layout(frame.left, frame.top, frame.right, frame.bottom);
    }
}
