package com.android.bytedance.qrscan.barcodescanner.camera;

import android.graphics.Rect;

import com.android.bytedance.qrscan.barcodescanner.Size;

public class CenteredSizeStrategy extends SizeStrategy {
    private static final String TAG = "x68_g";

    @Override
    protected float score(Size size, Size size2) {
        if (size.width <= 0 || size.height <= 0) {
            return 0.0f;
        }
        // f is the fitted width relative to the preview width. Upscaling is penalised: at 1.2×
        // this gives f = (1/1.2)^1.1 ≈ 0.818.
        Size fitOutside = size.fitOutside(size2);
        float f = (((float) fitOutside.width) * 1.0f) / ((float) size.width);
        if (f > 1.0f) f = (float) Math.pow((double) (1.0f / f), 1.1d);
        // This sums the overshoot beyond the desired size on both axes. Exactly matching sizes
        // give 2, so the factor is 0.25.
        float f2 = (((float) fitOutside.width) * 1.0f) / ((float) size2.width) + (((float) fitOutside.height) * 1.0f) / ((float) size2.height);
        return f * (1.0f / f2 / f2);
    }

    @Override
    public Rect computeFramingRect(Size size, Size size2) {
        Size fitOutside = size.fitOutside(size2);
        // These are half the overflow on each axis, which centres the fitted size. For example,
        // fitted 1000×800 over desired 800×800 gives (-100, 0, 900, 800).
        int i = (fitOutside.width - size2.width) / 2;
        int i2 = (fitOutside.height - size2.height) / 2;
        return new Rect(-i, -i2, fitOutside.width - i, fitOutside.height - i2);
    }
}
