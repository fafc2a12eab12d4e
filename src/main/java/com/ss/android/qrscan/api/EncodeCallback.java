/*
 * Receives the outcome of IQrManagerDepend's startEncode calls.
 */
package com.ss.android.qrscan.api;

public interface EncodeCallback {
    void onEncodeResult(EncodeResult encodeResult);
}
