/*
 * Watches the accelerometer and requests autofocus when the device comes to rest after moving.
 * Each reading is truncated to whole numbers and compared with the previous one. state holds 0 for
 * no baseline, 1 for still and 2 for moving, and a move followed by a still reading calls the
 * AutoFocusCallback. start resets the state and registers the listener, and stop unregisters it.
 * enable and disable toggle the flag that suspends detection.
 */
package com.android.bytedance.qrscan.barcodescanner;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.bytedance.bdauditsdkbase.privacy.hook.PrivateApiLancetImpl;

public class SensorController implements SensorEventListener {
    /**
     * Limit on the distance between successive whole-number readings. Deltas of (1,1,0) give about
     * 1.414 and count as moving, while (1,0,0) gives 1 and counts as still.
     */
    private static final double MOVE_THRESHOLD = 1.4;
    private SensorManager sensorManager;
    private Sensor sensor;
    //暂停期间，需要disable
    boolean enabled;
    private int lastX;
    private int lastY;
    private int lastZ;
    private int state;
    /**
     * Updated only when a baseline is taken or autofocus fires, so events within intervalMillis
     * after either of these are ignored.
     */
    private long lastEventTime;
    private int intervalMillis = 1000;
    private AutoFocusCallback focusCallback;

    public SensorController(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = getDefaultSensor(com.bytedance.knot.base.Context.createInstance(sensorManager, null, "com/android/bytedance/qrscan/barcodescanner/SensorController", "<init>(Landroid/content/Context;)V", "", "SensorController"), Sensor.TYPE_ACCELEROMETER);
    }

    public void setAutoFocusCallback(AutoFocusCallback callback) {
        this.focusCallback = callback;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        //过滤频繁回调
        if (now - lastEventTime < intervalMillis) {
            return;
        }
        // While enabled is true, each event past the throttle window resets state, so detection
        // starts from a fresh baseline after disable is called.
        if (enabled) {
            resetState();
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The casts truncate toward zero, so a reading of 9.8 becomes 9.
            int curX = (int) event.values[0];
            int curY = (int) event.values[1];
            int curZ = (int) event.values[2];
            if (state != 0) {
                int x = Math.abs(lastX - curX);
                int y = Math.abs(lastY - curY);
                int z = Math.abs(lastZ - curZ);
                double dis = Math.sqrt(x * x + y * y + z * z);
                if (dis < MOVE_THRESHOLD) {
                    // Autofocus fires only on a still reading that follows a moving one.
                    // lastEventTime is refreshed so it cannot fire again within a second.
                    if (state == 2) {
                        lastEventTime = now;
                        if (!enabled) {
                            if (focusCallback != null) {
                                focusCallback.autoFocus();
                            }
                        }
                    }
                    state = 1;
                } else {
                    //正在移动
                    state = 2;
                }
            } else {
                lastEventTime = now;
                state = 1;
            }
            lastX = curX;
            lastY = curY;
            lastZ = curZ;
        }
    }

    public void enable() {
        this.enabled = true;
    }

    public void disable() {
        this.enabled = false;
    }

    public void start() {
        // Resetting first means the first event after registration only sets a baseline.
        resetState();
        if (sensor != null) {
            registerListener(com.bytedance.knot.base.Context.createInstance(sensorManager, this, "com/android/bytedance/qrscan/barcodescanner/SensorController", "onResume()V", "", "SensorController"), this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        if (sensor != null) {
            sensorManager.unregisterListener(this, sensor);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void resetState() {
        lastX = 0;
        lastY = 0;
        lastZ = 0;
        state = 0;
    }

    public static Sensor getDefaultSensor(com.bytedance.knot.base.Context context, int type) {
        // Builds a fresh Context from the given one's fields and passes the lookup to
        // PrivateApiLancetImpl; registerListener below does the same for registration.
        return PrivateApiLancetImpl.getDefaultSensor(com.bytedance.knot.base.Context.createInstance(context.targetObject, context.thisObject, context.thisClassName, context.thisMethodName, context.annotationDesc), type);
    }

    public static boolean registerListener(com.bytedance.knot.base.Context context, SensorEventListener listener, Sensor sensor, int rate) {
        return PrivateApiLancetImpl.registerListener(com.bytedance.knot.base.Context.createInstance(context.targetObject, context.thisObject, context.thisClassName, context.thisMethodName, context.annotationDesc), listener, sensor, rate);
    }

    public interface AutoFocusCallback {
        void autoFocus();
    }

}
