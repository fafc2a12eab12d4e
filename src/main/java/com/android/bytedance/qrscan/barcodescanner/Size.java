/*
 * Immutable width and height pair with aspect-preserving scaling helpers, ordered by area and
 * equal only when both dimensions match.
 */
package com.android.bytedance.qrscan.barcodescanner;

public class Size implements Comparable<Object> {
    public final int width;
    public final int height;

    @Override
    public int compareTo(Object o) {
        // Casts without checking, so a non-Size argument throws ClassCastException. Sizes of equal
        // area but different shape compare as 0 even though equals is false.
        return compareArea((Size)o);
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Size transpose() {
        return new Size(height, width);
    }

    public Size scale(int numerator, int denominator) {
        // Multiplies before dividing to limit truncation, so 640x480 scaled by 1/2 gives 320x240.
        return new Size(width * numerator / denominator, height * numerator / denominator);
    }

    public Size fitInside(Size size) {
        // Compares aspect ratios by cross-multiplying, fits the wider side exactly and truncates
        // the other. For example, 1920x1080 fitted into 1000x1000 gives 1000x562.
        if (width * size.height >= size.width * height) {
            return new Size(size.width, height * size.width / width);
        } else {
            return new Size(width * size.height / height, size.height);
        }
    }

    public Size fitOutside(Size size) {
        // Covers the target instead of fitting in it: 1920x1080 against 1000x1000 takes the else
        // branch and gives 1777x1000.
        if (width * size.height <= size.width * height) {
            return new Size(size.width, height * size.width / width);
        } else {
            return new Size(width * size.height / height, size.height);
        }
    }

    public boolean isSmallerThan(Size other) {
        return width <= other.width && height <= other.height;
    }

    public int compareArea(Size other) {
        int area = height * width;
        int otherArea = other.height * other.width;
        if (otherArea < area) {
            return 1;
        } else if (otherArea > area) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            Size other = (Size)o;
            return this.width == other.width && this.height == other.height;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal sizes always have the same hash.
        return this.width * 31 + this.height;
    }
}
