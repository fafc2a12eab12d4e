/*
 * Runs one QR decode on a bitmap, an image file or a ready camera frame, and reports to a
 * DecodeListener. run() calls onStart, checks the native library, turns a bitmap or path into a
 * pixel frame through loadFrame, creates a native decode handle, decodes and then releases the
 * handle. Results go through postResult, either on the running thread or posted to the main
 * looper. The failure paths shown each still post a DecodeResult built from null, with type -1.
 * For a file with retryFromFile set, a failed decode of a very tall image is retried on its bottom
 * band by a nested runnable.
 */
package com.android.bytedance.qrscan.barcodescanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.nio.ByteBuffer;

public class DecodeRunnable implements Runnable {

    /**
     * The caller's bitmap; loadFrame works on a copy and then drops this reference, so a runnable
     * decodes it only once.
     */
    private Bitmap bitmap;
    private String imagePath;
    /**
     * Set only by the three-argument path constructor; without it a failed file decode is posted
     * as is.
     */
    private boolean retryFromFile;
    public DecodeListener listener;
    /**
     * When true, onResult runs on the decoding thread; the default false posts it to the main
     * thread.
     */
    private boolean notifyDirectly;
    /**
     * When set, used as the frame directly and loadFrame is skipped.
     */
    private CameraResult frame;

    public DecodeRunnable(Bitmap image, DecodeListener listener) {
        this.bitmap = image;
        this.listener = listener;
    }

    public DecodeRunnable(String path, boolean retryFromFile, DecodeListener listener) {
        this.imagePath = path;
        this.retryFromFile = retryFromFile;
        this.listener = listener;
    }

    public DecodeRunnable(String path, DecodeListener listener) {
        this.imagePath = path;
        this.listener = listener;
    }

    public DecodeRunnable(CameraResult cameraResult, DecodeListener listener) {
        this.frame = cameraResult;
        this.listener = listener;
    }

    public DecodeRunnable(Bitmap image, DecodeListener listener, boolean notifyDirectly) {
        this.bitmap = image;
        this.listener = listener;
        this.notifyDirectly = notifyDirectly;
    }

    public DecodeRunnable(String path, DecodeListener listener, boolean notifyDirectly) {
        this.imagePath = path;
        this.listener = listener;
        this.notifyDirectly = notifyDirectly;
    }

    public DecodeRunnable(CameraResult cameraResult, DecodeListener listener, boolean notifyDirectly) {
        this.frame = cameraResult;
        this.listener = listener;
        this.notifyDirectly = notifyDirectly;
    }

    @Override
    public void run() {
        QrLogger.info("DecoderRunnable", "[run]");
        this.listener.onStart();
        if (!QRCodeNative.isLibLoaded()) {
            this.listener.onError("load_lib_fail", null);
            QrLogger.error("DecoderRunnable", "[run] lib load fail");
            postResult(DecodeResultUtils.toDecodeResult(null));
            return;
        }
        // A prepared frame takes priority over any bitmap or path.
        CameraResult cameraResult = this.frame;
        if (cameraResult == null) {
            cameraResult = loadFrame();
        }
        if (cameraResult == null) {
            postResult(DecodeResultUtils.toDecodeResult(null));
            return;
        }
        long decodeHandle;
        try {
            decodeHandle = QRCodeNative.createDecodeHandle(true);
        } catch (Exception e) {
            this.listener.onError("create_handle_fail", e);
            QrLogger.error("DecoderRunnable", "[run] sdk init error", e);
            postResult(DecodeResultUtils.toDecodeResult(null));
            return;
        }
        decode(decodeHandle, cameraResult);
        // Reached only after decode returns; decode catches Throwable around the native call, so a
        // decode error still lets the handle be released.
        QRCodeNative.releaseHandle(decodeHandle);
    }

    /**
     * decodeResult is final so the anonymous Handler can capture it.
     */
    private void postResult(final DecodeResult decodeResult) {
        if (this.notifyDirectly) {
            this.listener.onResult(decodeResult);
        } else {
            // A Handler bound to the main looper runs handleMessage there, so the empty message 0
            // only serves to hop onResult onto the main thread.
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    DecodeRunnable.this.listener.onResult(decodeResult);
                }
            }.sendEmptyMessage(0);
        }
    }

    private void decode(long decodeHandle, CameraResult cameraResult) {
        DecodeResult decodeResult;
        QrLogger.info("DecoderRunnable", "[decode] decodeHandle = " + decodeHandle);
        long currentTimeMillis = System.currentTimeMillis();
        int format = cameraResult.getFormat();
        byte[] data = cameraResult.getData();
        if (data == null) {
            postResult(DecodeResultUtils.toDecodeResult(null));
            QrLogger.error("DecoderRunnable", "[decode] data is null");
            return;
        }
        int width = cameraResult.getWidth();
        int height = cameraResult.getHeight();
        int stride = cameraResult.getStride();
        // Rejects frames whose array is shorter than stride rows: stride 400 and height 300 need
        // 120000 bytes, so a 100000-byte array is logged as bad and never reaches the native call.
        if ((stride * height) > data.length) {
            QrLogger.error("DecoderRunnable", "[decode] data is bad");
            decodeResult = null;
        } else {
            try {
                byte[] decode = QRCodeNative.decode(decodeHandle, data, format, width, height, stride, 0, 0, width, height, 0);
                // A first byte of '1' marks success; toDecodeResult then drops the first two bytes
                // and reads the second as the type digit.
                if (DecodeResultUtils.isSuccess(decode)) {
                    decodeResult = DecodeResultUtils.toDecodeResult(decode);
                } else {
                    decodeResult = DecodeResultUtils.toDecodeResult(null);
                }
            } catch (Throwable e) {
                this.listener.onError("decode_exception", e);
                QrLogger.error("DecoderRunnable", e);
                decodeResult = null;
            }
        }
        if (decodeResult == null) {
            decodeResult = DecodeResultUtils.toDecodeResult(null);
        }
        QrLogger.info("DecoderRunnable", "[decode] cost time = " + (System.currentTimeMillis() - currentTimeMillis));
        // A failed decode of a file may be retried on the bottom part of a very tall image
        if (decodeResult != null && !decodeResult.isSuccess() && this.retryFromFile && !TextUtils.isEmpty(this.imagePath)) {
            Bitmap decodeBottomRegion = decodeBottomRegion(this.imagePath);
            if (decodeBottomRegion != null) {
                new DecodeRunnable(decodeBottomRegion, this.listener).run();
                return;
            }
        }
        postResult(decodeResult);
    }

    /**
     * Decodes the bottom band, half the image width high, of a very tall image.
     */
    private Bitmap decodeBottomRegion(String path) {
        // Bounds are read first so an image that is not very tall is rejected without decoding its
        // pixels.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int width = options.outWidth;
                int height = options.outHeight;
                if (!isExtremeAspect(width, height)) {
                    return null;
                }
                BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(path, false);
                BitmapFactory.Options regionOptions = new BitmapFactory.Options();
                regionOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try {
                    // For a 1000x4000 image the rectangle is (0, 3500, 1000, 4000), a 1000x500
                    // band at the bottom.
                    return regionDecoder.decodeRegion(new Rect(0, height - (width / 2), width, height), regionOptions);
                } finally {
                    // Recycling in finally frees the native decoder even when decodeRegion throws.
                    regionDecoder.recycle();
                }
            } catch (Throwable e) {
                QrLogger.error("DecoderRunnable", e);
                return null;
            }
        }
        return null;
    }

    private CameraResult loadFrame() {
        Bitmap bitmap = null;
        try {
            if (this.bitmap == null) {
                if (this.imagePath == null) {
                    QrLogger.error("DecoderRunnable", "[process] bitmap and imagePath both null");
                    return null;
                }
                bitmap = pathToBitmap(this.imagePath);
            } else {
                // Working on an ARGB_8888 copy lets the finally block recycle it without touching
                // the caller's bitmap.
                bitmap = this.bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // The pixel array from toRGBA may be null; decode then posts a failed result.
                return new CameraResult(toRGBA(bitmap), width, height, 0);
            }
            this.listener.onError("bad_data", null);
            QrLogger.error("DecoderRunnable", "[process] bitmap is null or recycled");
            return null;
        } catch (Throwable e) {
            this.listener.onError("oom", e);
            QrLogger.error("DecoderRunnable", "[process]", e);
            return null;
        } finally {
            // The working bitmap is no longer needed once its pixels are copied into the byte
            // array.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            this.bitmap = null;
        }
    }

    private Bitmap pathToBitmap(String path) {
        BitmapFactory.Options options;
        QrLogger.info("DecoderRunnable", "[pathToBitmap]");
        // The path passes if ScanUtil.isImageFile accepts it or ScanUtil.readFirstByte gives
        // anything other than -1.
        if (ScanUtil.isImageFile(path) || ScanUtil.readFirstByte(path) != -1) {
            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int headerWidth = options.outWidth;
            int headerHeight = options.outHeight;
            // Images above 1.6e7 bytes of ARGB data are sampled down
            if (headerWidth * headerHeight * 4.0d > 1.6e7) {
                // Example: 4000x4000 is 6.4e7 bytes, scale = sqrt(4) = 2, so the requested size is
                // 2000x2000 and calculateInSampleSize returns 2.
                double scale = Math.sqrt((headerWidth * headerHeight * 4.0d) / 1.6e7);
                options.inSampleSize = calculateInSampleSize(options, (int) (headerWidth / scale), (int) (headerHeight / scale));
                QrLogger.info("DecoderRunnable", "[pathToBitmap] the image is too big width = " + headerWidth + " height = " + headerHeight + " scale = " + scale);
            }
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        }
        QrLogger.error("DecoderRunnable", "[pathToBitmap] imagePath is bad");
        return null;
    }

    /**
     * The result is at least 1 and keeps growing until the sampled pixel count is at most twice
     * reqWidth * reqHeight. BitmapFactory may round it down to a power of two.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // Starts from the smaller of the rounded height and width ratios, so the larger side
            // decides less shrinking.
            inSampleSize = Math.min(Math.round((float) height / reqHeight), Math.round((float) width / reqWidth));
        }
        float pixels = width * height;
        float maxPixels = reqHeight * reqWidth * 2;
        // With 4000x4000 asked down to 2000x2000, 16e6 / (2*2) = 4e6 is at most 8e6, so the loop
        // leaves 2.
        while (pixels / (inSampleSize * inSampleSize) > maxPixels) {
            inSampleSize++;
        }
        return inSampleSize;
    }

    private byte[] toRGBA(Bitmap bitmap) {
        QrLogger.info("DecoderRunnable", "[bitmap2RGBA]");
        if (bitmap == null) {
            QrLogger.error("DecoderRunnable", "[bitmap2RGBA] bitmap is null");
            return null;
        }
        int byteCount = bitmap.getByteCount();
        QrLogger.info("DecoderRunnable", "[bitmap2RGBA] bitmap bytes: " + byteCount);
        // A zero byte count gives a null array, which decode later reports as "data is null".
        if (byteCount == 0) {
            return null;
        }
        QrLogger.info("DecoderRunnable", "[bitmap2RGBA]  width: " + bitmap.getWidth() + "  height: " + bitmap.getHeight());
        // The buffer is sized to getByteCount so copyPixelsToBuffer fills it exactly, and array()
        // returns the heap buffer's backing array without another copy.
        ByteBuffer buffer = ByteBuffer.allocate(byteCount);
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    /**
     * True when the width is less than a third of the height.
     */
    private static boolean isExtremeAspect(int width, int height) {
        // A zero height is replaced by 1 to avoid dividing by zero; a zero width gives aspect 0,
        // which the aspect > 0 test excludes.
        float aspect = (width * 1.0f) / (height == 0 ? 1 : height);
        return aspect > 0.0f && aspect < 0.33333334f;
    }
}
