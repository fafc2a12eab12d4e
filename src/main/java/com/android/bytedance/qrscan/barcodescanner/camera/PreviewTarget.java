/*
 * Wraps one preview destination for the legacy Camera API, either a SurfaceHolder or a
 * SurfaceTexture. Each constructor rejects null and fills only its own field, so the other getter
 * returns null.
 */
package com.android.bytedance.qrscan.barcodescanner.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public class PreviewTarget {
    private SurfaceHolder surfaceHolder;
    private SurfaceTexture surfaceTexture;

    public PreviewTarget(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalArgumentException("surfaceHolder may not be null");
        }
        this.surfaceHolder = surfaceHolder;
    }

    public PreviewTarget(SurfaceTexture surfaceTexture) {
        if (surfaceTexture == null) {
            throw new IllegalArgumentException("surfaceTexture may not be null");
        }
        this.surfaceTexture = surfaceTexture;
    }

    public SurfaceHolder getSurfaceHolder() {
        return this.surfaceHolder;
    }

    public SurfaceTexture getSurfaceTexture() {
        return this.surfaceTexture;
    }

    public void bindPreview(Camera camera) throws IOException {
        // Only one field is ever set, so holders take the display path and textures the texture
        // path; an IOException from the camera passes to the caller.
        if (this.surfaceHolder != null) {
            camera.setPreviewDisplay(this.surfaceHolder);
        } else {
            camera.setPreviewTexture(this.surfaceTexture);
        }
    }
}
