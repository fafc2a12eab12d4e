/*
 * Stores a decode area as four screen fractions and turns them into pixels on demand. scale
 * changes the array in place, so any holder of the same object, such as a BarcodeView, sees the
 * new bounds.
 */
package com.android.bytedance.qrscan.barcodescanner;

/**
 * The part of the screen to decode, as fractions of the screen: index 0 left, 1 top, 2 width and
 * 3 height.
 */
public class ScanRegion {
    private final float[] bounds;

    public ScanRegion(float left, float top, float width, float height) {
        bounds = new float[]{left, top, width, height};
    }

    /**
     * Widens the region about its centre by the factor, keeping it inside the screen.
     */
    public void scale(float factor) {
        // For each axis the size grows, capped at the full screen, and the start is recentred and
        // then clamped inside: left 0.6, width 0.4 and factor 1.5 give width 0.6 and centre 0.8,
        // so left would be 0.5 but is pulled back to 0.4.
        for (int i = 0; i < 2; i++) {
            float centre = bounds[i] + bounds[i + 2] / 2;
            bounds[i + 2] = Math.min(1f, bounds[i + 2] * factor);
            bounds[i] = Math.max(0f, Math.min(1f - bounds[i + 2], centre - bounds[i + 2] / 2));
        }
    }

    /**
     * The bound of the given index in pixels of a side of the given size.
     */
    public int getBound(int index, int size) {
        // Truncates toward zero: a width of 0.6 on a 1080-pixel side gives 648.
        return (int) (bounds[index] * size);
    }
}
