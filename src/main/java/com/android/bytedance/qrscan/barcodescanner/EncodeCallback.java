/*
 * Receives the result of an encoding request as an EncodeResult.
 */
package com.android.bytedance.qrscan.barcodescanner;

/**
 * Called on the main thread; the bitmap is null when encoding failed.
 */
public interface EncodeCallback {
    void onCallback(EncodeResult encodeResult);
}
