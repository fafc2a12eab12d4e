/*
 * Receives each result of IQrManagerDepend's scan and decode calls as an IResult.
 */
package com.ss.android.qrscan.api;

public interface IBarcodeCallback {
    void barcodeResult(IResult result);
}
