package com.android.bytedance.qrscan.barcodescanner;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Encodes content as a QR bitmap. size is clamped to 21..5000 pixels and ecc to 0..3. The callback
 * is notified exactly once.
 */
public class EncodeRunnable implements Runnable {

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
    private Bitmap encodeToBitmap(byte[] bArr) {
        if (bArr == null) {
            QrLogger.error("EncodeRunnable", "[encode] data is null");
            return null;
        }
        // The native output is a square module matrix, so 625 bytes gives 25 modules. Only the
        // first n*n bytes are read.
        int sqrt = (int) Math.sqrt(bArr.length);
        int clamp = clamp(sqrt, 5000, 21);
        // This rejects matrices of fewer than 21 or more than 5000 modules.
        if (clamp == sqrt) {
            // This is floor(size / modules), but at least 1. Size 500 with 25 modules gives 20 px
            // each and a 500x500 bitmap. Size 21 with 25 modules gives 1.
            int clamp2 = clamp(this.size / clamp, (int) Math.ceil((double) ((this.size * 1.0f) / clamp)), 1);
            int i = clamp * clamp2;
            Bitmap createBitmap = Bitmap.createBitmap(i, i, Bitmap.Config.ARGB_8888);
            // -1 is opaque white; -16777216 below is opaque black.
            createBitmap.eraseColor(-1);
            for (int i2 = 0; i2 < clamp; i2++) {
                int i3 = i2 * clamp;
                int i4 = i2 * clamp2;
                for (int i5 = 0; i5 < clamp; i5++) {
                    if (bArr[i3 + i5] == 1) {
                        int i6 = i5 * clamp2;
                        for (int i7 = 0; i7 < clamp2; i7++) {
                            for (int i8 = 0; i8 < clamp2; i8++) {
                                createBitmap.setPixel(i4 + i7, i6 + i8, -16777216);
                            }
                        }
                    }
                }
            }
            return createBitmap;
        }
        QrLogger.error("EncodeRunnable", "[process] data is error");
        return null;
    }

    /**
     * The logo is scaled to a fifth of each side and drawn centred. On a 500x500 code it covers
     * 200..300 on both axes.
     */
    private Bitmap overlayLogo(Bitmap bitmap) {
        if (this.logo != null && !this.logo.isRecycled()) {
            if (bitmap == null) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int i = width / 2;
            int i2 = height / 2;
            int i3 = width / 5;
            int i4 = height / 5;
            Matrix matrix = new Matrix();
            matrix.setScale((i3 * 1.0f) / this.logo.getWidth(), (i4 * 1.0f) / this.logo.getHeight());
            // this.logo is replaced by the scaled copy, and the original is not recycled here.
            this.logo = Bitmap.createBitmap(this.logo, 0, 0, this.logo.getWidth(), this.logo.getHeight(), matrix, false);
            int width2 = this.logo.getWidth() / 2;
            int height2 = this.logo.getHeight() / 2;
            for (int i5 = i2 - height2; i5 < i2 + height2; i5++) {
                int i6 = i - width2;
                while (i6 < i + width2) {
                    bitmap.setPixel(i5, i6, this.logo.getPixel(i5 - (i2 - height2), i6 - (i - width2)));
                    i6++;
                }
            }
        }
        return bitmap;
    }

    private void generate() {
        Bitmap encodeToBitmap = null;
        Bitmap scaledEncodeBitmap = null;
        Bitmap overlayLogo = null;
        long j = 0;
        // The order is value, max, min: ecc goes to 0..3 and size to 21..5000.
        this.eccLevel = clamp(this.eccLevel, 3, 0);
        this.size = clamp(this.size, 5000, 21);
        try {
            j = QRCodeNative.createEncodeHandle(this.eccLevel);
            encodeToBitmap = encodeToBitmap(QRCodeNative.encode(j, this.content));
            if (encodeToBitmap == null) {
                QrLogger.error("EncodeRunnable", "[encode] tempBitmap is null");
            } else {
                // This stretches the module bitmap to exactly size pixels. With 25 modules and
                // size 510 it is 500 px wide and is scaled by 1.02.
                float width = (float) this.size / encodeToBitmap.getWidth();
                Matrix matrix = new Matrix();
                matrix.postScale(width, width);
                scaledEncodeBitmap = Bitmap.createBitmap(encodeToBitmap, 0, 0, encodeToBitmap.getWidth(), encodeToBitmap.getHeight(), matrix, true);
                overlayLogo = overlayLogo(scaledEncodeBitmap);
            }
        } catch (Throwable th) {
            // On failure the scaled code without logo, if already made, is delivered
            overlayLogo = scaledEncodeBitmap;
            QrLogger.error("EncodeRunnable", "[encode] " + th.toString());
        } finally {
            // A handle of 0 means creation never succeeded, so there is nothing to release.
            if (j != 0) {
                QRCodeNative.releaseHandle(j);
            }
            this.logo = null;
            if (encodeToBitmap != null && !encodeToBitmap.isRecycled()) {
                encodeToBitmap.recycle();
            }
            // Notifying in finally guarantees one callback, with null when no bitmap was made.
            notifyCallback(overlayLogo);
        }
    }

    /**
     * The arguments are value, upper bound, lower bound.
     */
    private int clamp(int i, int i2, int i3) {
        return i > i2 ? i2 : i < i3 ? i3 : i;
    }

    interface BitmapListener {
        void onBitmap(Bitmap bitmap);
    }
}
