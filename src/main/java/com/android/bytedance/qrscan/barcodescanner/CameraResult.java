/*
 * Holds one image on its way from CameraSession's frame callback to decoding, with fixed fields
 * and the array kept as given. For NV21 at 640x480 the stride is 640 and the luminance plane is
 * the first 307200 bytes; for RGBA at the same width the stride is 2560.
 */
package com.android.bytedance.qrscan.barcodescanner;

/**
 * One image to decode: RGBA (4 bytes a pixel) or a camera frame in NV21, whose luminance plane
 * comes first. The stride is the length of one row in bytes.
 */
public class CameraResult {
    public static final int FORMAT_RGBA = 0;
    public static final int FORMAT_NV21 = 1;

    private final byte[] data;
    private final int width;
    private final int height;
    private final int format;

    public CameraResult(byte[] data, int width, int height, int format) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFormat() {
        return format;
    }

    public int getStride() {
        return format == FORMAT_RGBA ? width * 4 : width;
    }
}
