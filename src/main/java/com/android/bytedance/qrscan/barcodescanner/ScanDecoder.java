/*
 * Runs QR decoding of camera preview frames on a dedicated HandlerThread, using a native decode
 * handle from QRCodeNative. start, called on the main thread, creates the thread, queues creation
 * of the handle and asks the camera for a frame. Each frame the camera returns is posted to the
 * decode thread and decoded there, the outcome is sent to resultHandler, and then the next frame
 * is requested, so frames are pulled one at a time in a loop. stop clears running and queues a
 * release message that frees the native handle and quits the thread's looper. The running flag is
 * shared by the main, camera callback and decode threads.
 */
package com.android.bytedance.qrscan.barcodescanner;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.android.bytedance.qrscan.barcodescanner.camera.CameraSession;
import com.android.bytedance.qrscan.barcodescanner.camera.ResultCallback;
import com.ss.android.qrscan.R;

public class ScanDecoder {
    private static final String TAG = "ScanDecoderThread";
    private Handler resultHandler;
    private DecodeListener scanCallback;
    private CameraSession camera;
    private ScanRegion region;

    /**
     * Native handle, where 0 means none. It is read and written only on the decode thread, which
     * the accessors enforce, so it needs no volatile.
     */
    private long decodeHandle;

    /**
     * Set on the main thread and read by the camera callback and by the decode thread, hence
     * volatile. Once it is false, incoming frames are dropped and decode skips native work.
     */
    public volatile boolean running;

    private HandlerThread decodeThread;
    public Handler decodeHandler;

    /**
     * Handles the three message kinds on the decode thread. Messages are processed in order, so
     * the create-handle message queued in start runs before any frame message.
     */
    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == R.id.smash_create_handle) {
                createDecodeHandle();
            } else if (message.what == R.id.zxing_decode) {
                QrLogger.info(TAG, "[handleMessage]");
                CameraResult result = (CameraResult) message.obj;
                decode(result);
            } else if (message.what == R.id.smash_release_handle) {
                // The target is decodeHandler itself, whose looper belongs to the decode thread.
                Handler looperHandler = message.getTarget();
                releaseDecodeHandle(looperHandler);
            }
            return true;
        }
    };

    /**
     * A failed frame is logged and a new one is requested, so a camera error does not end the
     * loop.
     */
    private final ResultCallback frameCallback = new ResultCallback() {
        @Override
        public void onError(Exception e) {
            QrLogger.error(TAG, e);
            requestPreviewFrame();
        }

        @Override
        public void onSuccess(final CameraResult result) {
            // Frames that arrive after stop are dropped here, so nothing new is queued behind the
            // release message.
            if (running) {
                Message msg = decodeHandler.obtainMessage(R.id.zxing_decode, result);
                msg.sendToTarget();
            }
        }
    };


    public ScanDecoder(CameraSession camera, Handler resultHandler, DecodeListener scanCallback) {
        ScanUtil.checkMainThread();
        this.camera = camera;
        this.resultHandler = resultHandler;
        this.scanCallback = scanCallback;
    }

    public void setRegion(ScanRegion region) {
        this.region = region;
    }

    public void start() {
        QrLogger.info(TAG, "[start]");
        ScanUtil.checkMainThread();
        scanCallback.onStart();
        // When the native library is missing, no thread or handler is created. stop checks the
        // same condition, so it never touches the null decodeHandler.
        if (!QRCodeNative.isLibLoaded()) {
            // lib文件加载失败
            scanCallback.onError("load_lib_fail", null);
            QrLogger.error(TAG, "[run] lib load fail");
            resultHandler.obtainMessage(R.id.smash_load_so_fail).sendToTarget();
            return;
        }
        // decodeThread is never cleared, so each instance can be started only once and a second
        // start throws.
        if (decodeThread != null) {
            throw new IllegalStateException("decode thread has started");
        }
        decodeThread = new HandlerThread(TAG);
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper(), messageCallback);
        Message message = decodeHandler.obtainMessage(R.id.smash_create_handle);
        message.sendToTarget();

        // 开始扫码
        running = true;
        // running is set before the first request so that the first onSuccess is not dropped.
        requestPreviewFrame();
    }

    /**
     * 记录decode handle
     */
    private void setDecodeHandle(long handle) {
        checkDecodeThread();
        this.decodeHandle = handle;
    }

    /**
     * 获取decode handle
     */
    private long getDecodeHandle() {
        checkDecodeThread();
        return decodeHandle;
    }

    /**
     * 创建 decode handle
     */
    public void createDecodeHandle() {
        try {
            long handle = QRCodeNative.createDecodeHandle(false);
            setDecodeHandle(handle);
            QrLogger.info(TAG, "[createDecodeHandle] decodeHandle = " + handle);
        } catch (Exception e) {
            // On failure the handle stays 0, so each later decode skips native decoding but still
            // requests the next frame.
            scanCallback.onError("create_handle_fail", e);
            resultHandler.obtainMessage(R.id.smash_create_handle_fail).sendToTarget();
            QrLogger.error(TAG, "[run] create handle fail", e);
        }
    }

    /**
     * 释放 decode handle
     */
    public void releaseDecodeHandle(Handler looperHandler) {
        long handle = getDecodeHandle();
        QrLogger.info(TAG, "[releaseDecodeHandle] decodeHandle = " + handle);
        if (handle != 0) {
            QRCodeNative.releaseHandle(handle);
            setDecodeHandle(0);
        }
        // Drops frame messages still queued, then quits the looper, which ends the decode thread.
        // The instance cannot be restarted afterwards.
        looperHandler.removeCallbacksAndMessages(null);
        looperHandler.getLooper().quit();
    }

    /**
     * 停止扫码
     */
    public void stop() {
        QrLogger.info(TAG, "[stop]");
        ScanUtil.checkMainThread();
        if (!QRCodeNative.isLibLoaded()) {
            return;
        }
        running = false;
        decodeHandler.obtainMessage(R.id.smash_release_handle).sendToTarget();
    }

    private void checkDecodeThread() {
        // Throws if the calling thread's looper is not the decode thread's, which keeps
        // decodeHandle confined to that thread.
        if (Looper.myLooper() != decodeThread.getLooper()) {
            throw new IllegalArgumentException("Must be called from the decode thread");
        }
    }

    /**
     * take a frame from camera for decoding
     */
    public void requestPreviewFrame() {
        // When there is no camera or it is closed, no frame is requested and the decode loop
        // stops.
        if (camera != null && camera.isOpen()) {
            camera.requestPreviewFrame(frameCallback);
        }
    }

    /**
     * 扫码
     */
    public void decode(CameraResult result) {
        long start = System.currentTimeMillis();
        long decodeHandle = getDecodeHandle();
        QrLogger.info(TAG,"[decode] decodeHandle = " + decodeHandle);
        byte[] data = result.getData();
        // Skips native work after stop, before a handle exists, or when the frame has no bytes.
        // The next frame is still requested below.
        if (running && decodeHandle != 0 && data != null) {
            try {
                int width = result.getWidth();
                int height = result.getHeight();
                int rowStride = result.getStride();
                int imgFormat = result.getFormat();

                int x = 0;
                int y = 0;
                int fullWidth = width;
                int fullHeight = height;
                // Bounds are read by index. If the crop would extend past the frame, the whole
                // frame is used instead. For example, x = 100 with a crop width of 600 on a
                // 640-wide frame gives 700 > 640.
                if (region != null) {
                    x = region.getBound(1, width);
                    y = region.getBound(0, height);
                    fullWidth = region.getBound(3, width);
                    fullHeight = region.getBound(2, height);
                    if ((x + fullWidth > width) || (y + fullHeight > height)) {
                        x = 0;
                        y = 0;
                        fullWidth = width;
                        fullHeight = height;
                    }
                }

                // Rejects a buffer too small for its stated layout. A 480-row frame with a
                // 640-byte stride needs at least 307200 bytes; a shorter frame is logged and
                // skipped.
                if (height * rowStride > data.length) {
                    QrLogger.error(TAG, "data is bad");
                } else {
                    int workMode = 0;
                    byte[] decoded = QRCodeNative.decode(decodeHandle, data, imgFormat, width, height, rowStride, x, y, fullWidth, fullHeight, workMode);
                    if (DecodeResultUtils.hasPayload(decoded)) {
                        if (DecodeResultUtils.isSuccess(decoded)) {
                            DecodeResult decodeResult = DecodeResultUtils.toDecodeResult(decoded);
                            QrLogger.info(TAG,"scan result: " + decodeResult.getDataStr());
                            resultHandler.obtainMessage(R.id.zxing_decode_succeeded, decodeResult).sendToTarget();
                        } else {
                            // decode failed
                            float score = DecodeResultUtils.parseFloatPayload(decoded);
                            // Only scores above 1 are reported, boxed as a Float message object.
                            if (score > 1) {
                                resultHandler.obtainMessage(R.id.zxing_decode_failed, score).sendToTarget();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                scanCallback.onError("decode_exception", e);
                QrLogger.error(TAG, e.toString());
            }
        }
        long end = System.currentTimeMillis();
        long cost = end - start;
        QrLogger.info(TAG,"[decode] cost time = " + cost);
        // Reached after success, failure or a caught exception, which keeps the frame loop going
        // until running turns false or the camera closes.
        requestPreviewFrame();
    }
}
