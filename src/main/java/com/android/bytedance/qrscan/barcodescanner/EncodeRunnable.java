/*
 * Builds a QR code bitmap off the main thread: generate clamps the error-correction level and
 * size, asks the native library for a square module matrix, draws it with encodeToBitmap, scales
 * it to the requested size and optionally overlays a logo in the centre. The native handle is
 * released, the logo reference dropped and the unscaled bitmap recycled in a finally block, which
 * also delivers the result. notifyCallback hands an EncodeResult, possibly holding null, to the
 * EncodeCallback on the main thread.
 */
package com.android.bytedance.qrscan.barcodescanner;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class EncodeRunnable implements Runnable {

    /**
     * Used as the upper bound both for the module count per side and for the output size in
     * pixels.
     */
    private final int maxSize = 5000;
    private final int minModules = 21;
    private final int defaultScale = 5;
    public EncodeCallback callback;
    private Bitmap logo;
    private String content;
    private int eccLevel;
    private int size;

    public EncodeRunnable(String content, int size, int ecc, Bitmap logo, EncodeCallback callback) {
        this.content = content;
        this.eccLevel = ecc;
        this.callback = callback;
        this.size = size;
        this.logo = logo;
    }

    @Override
    public void run() {
        if (!QRCodeNative.isLibLoaded()) {
            QrLogger.error("EncodeRunnable", "[run] lib load fail");
            notifyCallback(null);
            return;
        }
        generate();
    }

    private void notifyCallback(Bitmap bitmap) {
        if (this.callback != null) {
            // 判断当前是否主线程
            if (Looper.getMainLooper() == Looper.myLooper()) {
                // Already on the main thread, so the callback runs synchronously.
                callback.onCallback(new EncodeResult(bitmap));
            } else {
                Handler handler = new Handler(Looper.getMainLooper()) {

                    @Override
                    public void handleMessage(Message msg) {
                        callback.onCallback(new EncodeResult(bitmap));
                    }
                };
                handler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Draws the square module matrix (1 = dark module) as a black and white bitmap.
     */
    private Bitmap encodeToBitmap(byte[] modules) {
        if (modules == null) {
            QrLogger.error("EncodeRunnable", "[encode] data is null");
            return null;
        }
        // A length below 441 gives a side under 21, which the clamp raises to 21; the mismatch
        // then makes the method return null, as does a side above 5000.
        int side = (int) Math.sqrt(modules.length);
        int moduleCount = clamp(side, maxSize, minModules);
        if (moduleCount == side) {
            // For size 100 and 21 modules: 100/21 = 4 and ceil(4.76) = 5, so clamp(4, 5, 1) gives
            // 4 pixels per module and an 84-pixel bitmap, which generate later scales up to 100.
            int moduleSize = clamp(this.size / moduleCount, (int) Math.ceil((this.size * 1.0f) / moduleCount), 1);
            int bitmapSize = moduleCount * moduleSize;
            Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            for (int row = 0; row < moduleCount; row++) {
                int rowStart = row * moduleCount;
                int left = row * moduleSize;
                for (int column = 0; column < moduleCount; column++) {
                    if (modules[rowStart + column] == 1) {
                        int top = column * moduleSize;
                        for (int dx = 0; dx < moduleSize; dx++) {
                            for (int dy = 0; dy < moduleSize; dy++) {
                                bitmap.setPixel(left + dx, top + dy, Color.BLACK);
                            }
                        }
                    }
                }
            }
            return bitmap;
        }
        QrLogger.error("EncodeRunnable", "[process] data is error");
        return null;
    }

    private Bitmap overlayLogo(Bitmap bitmap) {
        if (this.logo != null && !this.logo.isRecycled()) {
            if (bitmap == null) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int centerX = width / 2;
            int centerY = height / 2;
            int logoWidth = width / 5;
            int logoHeight = height / 5;
            Matrix matrix = new Matrix();
            matrix.setScale((logoWidth * 1.0f) / this.logo.getWidth(), (logoHeight * 1.0f) / this.logo.getHeight());
            // this.logo is replaced by its scaled copy; generate clears it afterwards, so a
            // runnable overlays its logo once.
            this.logo = Bitmap.createBitmap(this.logo, 0, 0, this.logo.getWidth(), this.logo.getHeight(), matrix, false);
            int halfLogoWidth = this.logo.getWidth() / 2;
            int halfLogoHeight = this.logo.getHeight() / 2;
            // On a 500x500 code the logo is scaled to 100x100 and its pixels are copied one by one
            // into coordinates 200 to 299 around the centre 250.
            for (int x = centerY - halfLogoHeight; x < centerY + halfLogoHeight; x++) {
                int y = centerX - halfLogoWidth;
                while (y < centerX + halfLogoWidth) {
                    bitmap.setPixel(x, y, this.logo.getPixel(x - (centerY - halfLogoHeight), y - (centerX - halfLogoWidth)));
                    y++;
                }
            }
        }
        return bitmap;
    }

    private void generate() {
        Bitmap moduleBitmap = null;
        Bitmap scaledEncodeBitmap = null;
        Bitmap overlayLogo = null;
        long handle = 0;
        // The level is clamped to 0..3 and the size to 21..5000 before reaching the native
        // encoder.
        this.eccLevel = clamp(this.eccLevel, 3, 0);
        this.size = clamp(this.size, maxSize, minModules);
        try {
            handle = QRCodeNative.createEncodeHandle(this.eccLevel);
            moduleBitmap = encodeToBitmap(QRCodeNative.encode(handle, this.content));
            if (moduleBitmap == null) {
                QrLogger.error("EncodeRunnable", "[encode] tempBitmap is null");
            } else {
                // The filtered scale stretches the whole-module bitmap to exactly size pixels, for
                // example 100/84 ≈ 1.19.
                float scale = (float) this.size / moduleBitmap.getWidth();
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                scaledEncodeBitmap = Bitmap.createBitmap(moduleBitmap, 0, 0, moduleBitmap.getWidth(), moduleBitmap.getHeight(), matrix, true);
                overlayLogo = overlayLogo(scaledEncodeBitmap);
            }
        } catch (Throwable e) {
            // On failure the scaled code without logo, if already made, is delivered
            overlayLogo = scaledEncodeBitmap;
            QrLogger.error("EncodeRunnable", "[encode] " + e.toString());
        } finally {
            if (handle != 0) {
                QRCodeNative.releaseHandle(handle);
            }
            this.logo = null;
            if (moduleBitmap != null && !moduleBitmap.isRecycled()) {
                moduleBitmap.recycle();
            }
            // Delivering from finally means each generate call notifies the callback once, whether
            // it succeeded or threw, unless callback is null.
            notifyCallback(overlayLogo);
        }
    }

    /**
     * Argument order is value, max, min; a value above max gives max, one below min gives min.
     */
    private int clamp(int value, int max, int min) {
        return value > max ? max : value < min ? min : value;
    }

    interface BitmapListener {
        void onBitmap(Bitmap bitmap);
    }
}
