package com.android.bytedance.qrscan.barcodescanner.camera;

import android.graphics.Rect;

import com.android.bytedance.qrscan.barcodescanner.Size;

import java.util.List;

public class CameraSizeSelector {
    private Size desiredSize;
    private int rotation;
    private SizeStrategy sizeStrategy = new CenteredSizeStrategy();

    public CameraSizeSelector(int i) {
        this.rotation = i;
    }

    public CameraSizeSelector(int i, Size size) {
        this.rotation = i;
        this.desiredSize = size;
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

    public void setSizeStrategy(SizeStrategy sizeStrategy2) {
        this.sizeStrategy = sizeStrategy2;
    }

    /**
     * Returns null when no desired size was given. Otherwise true swaps width and height.
     */
    public Size getOrientedSize(boolean z) {
        if (this.desiredSize == null) {
            return null;
        }
        if (z) {
            return this.desiredSize.transpose();
        }
        return this.desiredSize;
    }

    /**
     * With no desired size the list keeps its order and its first entry wins. An empty list throws
     * IndexOutOfBoundsException.
     */
    public Size pickBestSize(List<Size> list, boolean z) {
        return this.sizeStrategy.getBestSize(list, getOrientedSize(z));
    }

    /**
     * This passes the desired size as stored, never transposed, unlike pickBestSize.
     */
    public Rect getFramingRect(Size size) {
        return this.sizeStrategy.computeFramingRect(size, this.desiredSize);
    }
}
