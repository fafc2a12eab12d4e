/*
 * Holds an encoded bitmap in a public field that the receiver may read or replace.
 */
package com.android.bytedance.qrscan.barcodescanner;

import android.graphics.Bitmap;

/**
 * bitmap is null when the library was not loaded or encoding failed.
 */
public class EncodeResult {

    public Bitmap bitmap;

    public EncodeResult(Bitmap newbitmap) {
        bitmap = newbitmap;
    }
}
