package com.android.bytedance.qrscan.barcodescanner;

/**
 * Fired only when the display rotation differs from the last one seen.
 */
public interface RotationCallback {
    /**
     * 屏幕旋转回调
     *
     * @param rot 值为{@link android.view.Surface#ROTATION_0}、{@link
     *            android.view.Surface#ROTATION_90}、{@link
     *            android.view.Surface#ROTATION_180}、或{@link
     *            android.view.Surface#ROTATION_270}
     */
    void onRotated(int rot);
}
