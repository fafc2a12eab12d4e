/*
 * Stand-in for the app's privacy hooks on sensor calls: each call goes to the target SensorManager.
 */
package com.bytedance.bdauditsdkbase.privacy.hook;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.bytedance.knot.base.Context;

public class PrivateApiLancetImpl {
    public static Sensor getDefaultSensor(Context context, int type) {
        return ((SensorManager) context.targetObject).getDefaultSensor(type);
    }

    public static boolean registerListener(Context context, SensorEventListener listener, Sensor sensor, int rate) {
        return ((SensorManager) context.targetObject).registerListener(listener, sensor, rate);
    }
}
