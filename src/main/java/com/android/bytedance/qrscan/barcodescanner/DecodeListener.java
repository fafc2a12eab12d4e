/*
 * Base listener for one decode run: onStart stores the wall-clock start and onResult stores the
 * elapsed milliseconds in costTime, while onError does nothing here.
 */
package com.android.bytedance.qrscan.barcodescanner;

public class DecodeListener {

    public boolean isImageMode;

    private long startDecodeTime;

    public long costTime;

    public DecodeListener(boolean isImageMode) {
        this.isImageMode = isImageMode;
    }

    public void onStart() {
        startDecodeTime = System.currentTimeMillis();
    }

    public void onResult(DecodeResult result) {
        costTime = System.currentTimeMillis() - startDecodeTime;
    }

    public void onError(String message, Throwable throwable) {

    }
}
