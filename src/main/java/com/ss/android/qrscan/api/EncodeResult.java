/*
 * Carries the encoded bitmap to an EncodeCallback in a public field.
 */
package com.ss.android.qrscan.api;

import android.graphics.Bitmap;

/**
 * bitmap is null when scanning is disabled or encoding failed.
 */
public class EncodeResult {

    public Bitmap bitmap;

    public EncodeResult(Bitmap newbitmap) {
        bitmap = newbitmap;
    }
}
