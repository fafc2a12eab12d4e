package com.android.bytedance.qrscan.barcodescanner;

import android.graphics.Bitmap;

/**
 * bitmap is null when the library was not loaded or encoding failed.
 */
public class EncodeResult2 {

    public Bitmap bitmap;

    public EncodeResult2(Bitmap newbitmap) {
        bitmap = newbitmap;
    }
}
