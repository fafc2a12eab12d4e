/*
 * Scores preview sizes by how they fit around the desired size, and frames the desired size
 * centred inside the fitted one.
 */
package com.android.bytedance.qrscan.barcodescanner.camera;

import android.graphics.Rect;

import com.android.bytedance.qrscan.barcodescanner.Size;

public class CenteredSizeStrategy extends SizeStrategy {
    private static final String TAG = "CenteredSizeStrategy";

    @Override
    protected float score(Size size, Size desiredSize) {
        if (size.width <= 0 || size.height <= 0) {
            return 0.0f;
        }
        Size fitOutside = size.fitOutside(desiredSize);
        float f = (fitOutside.width * 1.0f) / size.width;
        // A ratio above 1 means upscaling and is inverted with a penalty, for example f = 2
        // becomes 0.5^1.1 ≈ 0.47.
        if (f > 1.0f) f = (float) Math.pow(1.0f / f, 1.1d);
        float overshoot = (fitOutside.width * 1.0f) / desiredSize.width + (fitOutside.height * 1.0f) / desiredSize.height;
        // An exact fit gives overshoot 2 and score f/4; larger fits shrink the score
        // quadratically.
        return f * (1.0f / overshoot / overshoot);
    }

    @Override
    public Rect computeFramingRect(Size size, Size desiredSize) {
        Size fitOutside = size.fitOutside(desiredSize);
        // Fitted 1200x800 against desired 1000x800 gives offsets 100 and 0, so Rect(-100, 0, 1100,
        // 800).
        int offsetX = (fitOutside.width - desiredSize.width) / 2;
        int offsetY = (fitOutside.height - desiredSize.height) / 2;
        return new Rect(-offsetX, -offsetY, fitOutside.width - offsetX, fitOutside.height - offsetY);
    }
}
