/*
 * Receives either the camera result or the exception that prevented it.
 */
package com.android.bytedance.qrscan.barcodescanner.camera;

import com.android.bytedance.qrscan.barcodescanner.CameraResult;

public interface ResultCallback {
    void onError(Exception e);

    void onSuccess(CameraResult cameraResult);
}
