package com.android.bytedance.qrscan.barcodescanner;

/**
 * Called on the main thread; the bitmap is null when encoding failed.
 */
public interface EncodeCallback2 {
    void onCallback(EncodeResult2 encodeResult);
}
