/*
 * Watches the ambient light sensor between start and stop and reports each change between dark and
 * bright to one listener. bright holds the last state told and is null while none is known.
 * Readings between the two thresholds keep whatever was last told.
 */
package com.android.bytedance.qrscan.barcodescanner.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells the listener when the scene turns dark or bright again, read from the light sensor. The
 * two thresholds keep a reading near one of them from flickering the answer.
 */
public class BrightnessMonitor implements SensorEventListener {
    private static final float DARK_LUX = 20f;
    private static final float BRIGHT_LUX = 60f;

    private final SensorManager sensorManager;
    private final BrightnessListener listener;
    private Boolean bright;

    public BrightnessMonitor(Context context, BrightnessListener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    /**
     * On a device without a light sensor nothing is registered and the listener is never told.
     */
    public void start() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        // Cleared so that after a restart the first reading past a threshold is told again, even
        // if it matches the old state.
        bright = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float lux = event.values[0];
        // Readings of 10, 40, 70 and 40 lux give dark, no change, bright, no change; a first
        // reading of 40 leaves bright null and tells nothing.
        Boolean now = lux <= DARK_LUX ? Boolean.FALSE : lux >= BRIGHT_LUX ? Boolean.TRUE : bright;
        if (now != null && !now.equals(bright)) {
            bright = now;
            listener.onBrightChange(now);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface BrightnessListener {
        void onBrightChange(boolean isBright);
    }
}
