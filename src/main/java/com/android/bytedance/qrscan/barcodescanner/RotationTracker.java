/*
 * Reports display rotation changes: start registers an OrientationEventListener on the application
 * context, and on each sensor event reads the default display rotation and calls the callback only
 * when it differs from the last value seen. stop disables the listener and clears the callback and
 * window manager.
 */
package com.android.bytedance.qrscan.barcodescanner;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.WindowManager;

public class RotationTracker {
    private OrientationEventListener listener;
    public RotationCallback callback;
    public WindowManager windowManager;
    public int rotation;

    public void start(Context context, RotationCallback callback) {
        // Calling stop first keeps one active listener per tracker even when start is called
        // twice.
        stop();
        Context applicationContext = context.getApplicationContext();
        this.callback = callback;
        windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
        listener = new OrientationEventListener(applicationContext, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                WindowManager manager = windowManager;
                RotationCallback rotationCallback = RotationTracker.this.callback;
                // Checks the field rather than the local copy, so events arriving after stop has
                // cleared it are ignored.
                if (windowManager == null || rotationCallback == null) {
                    return;
                }
                int winRotation = manager.getDefaultDisplay().getRotation();
                if (winRotation != rotation) {
                    rotation = winRotation;
                    rotationCallback.onRotated(winRotation);
                }
            }
        };
        listener.enable();
        // The current rotation becomes the baseline, so the callback fires only on a later change
        // and not for the starting orientation.
        rotation = windowManager.getDefaultDisplay().getRotation();
    }

    public void stop() {
        if (listener != null) {
            listener.disable();
        }
        listener = null;
        windowManager = null;
        callback = null;
    }
}
