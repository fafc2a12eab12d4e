/*
 * Holds a display rotation and an optional desired preview size, and hands size choice and framing
 * to a pluggable SizeStrategy, which defaults to the centred one. pickBestSize ranks the camera's
 * offered sizes against the desired size, transposed when rotated is true, while getFramingRect
 * always passes the untransposed desired size.
 */
package com.android.bytedance.qrscan.barcodescanner.camera;

import android.graphics.Rect;

import com.android.bytedance.qrscan.barcodescanner.Size;

import java.util.List;

public class CameraSizeSelector {
    private Size desiredSize;
    private int rotation;
    private SizeStrategy sizeStrategy = new CenteredSizeStrategy();

    public CameraSizeSelector(int rotation) {
        this.rotation = rotation;
    }

    public CameraSizeSelector(int rotation, Size desiredSize) {
        this.rotation = rotation;
        this.desiredSize = desiredSize;
    }

    public int getRotation() {
        return this.rotation;
    }

    public Size getDesiredSize() {
        return this.desiredSize;
    }

    public SizeStrategy getSizeStrategy() {
        return this.sizeStrategy;
    }

    public void setSizeStrategy(SizeStrategy sizeStrategy) {
        this.sizeStrategy = sizeStrategy;
    }

    /**
     * Returns null when no desired size was given; sortByScore then returns the list in its
     * original order, so pickBestSize yields its first entry.
     */
    public Size getOrientedSize(boolean rotated) {
        if (this.desiredSize == null) {
            return null;
        }
        if (rotated) {
            return this.desiredSize.transpose();
        }
        return this.desiredSize;
    }

    public Size pickBestSize(List<Size> list, boolean rotated) {
        return this.sizeStrategy.getBestSize(list, getOrientedSize(rotated));
    }

    public Rect getFramingRect(Size size) {
        return this.sizeStrategy.computeFramingRect(size, this.desiredSize);
    }
}
