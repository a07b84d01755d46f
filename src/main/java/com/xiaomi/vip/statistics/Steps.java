/*
 * Reads the step-counter sensor on demand and passes its value to StatisModel as event 3.
 * supportStepsProvider only tests whether the sensor exists. collectStepsCount registers a
 * listener that removes itself on its first reading and records the count on a background thread,
 * so the call returns before any value arrives.
 */
package com.xiaomi.vip.statistics;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.utils.RunnableHelper;

/**
 * Steps (event 3) from the step-counter sensor, which counts them since the device started.
 */
public class Steps {
    static final long EVENT_STEPS = 3L;

    private static SensorManager getSensorManager() {
        return (SensorManager) MiVipAppDelegate.getApp().getSystemService(Context.SENSOR_SERVICE);
    }

    public static boolean supportStepsProvider() {
        SensorManager sm = getSensorManager();
        // False both when the sensor service is missing and when the device has no step-counter
        // sensor.
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    }

    /**
     * Reads the sensor once and records its count; nothing where the device has no step counter.
     */
    public static void collectStepsCount(final boolean force) {
        final SensorManager sm = getSensorManager();
        Sensor sensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (sensor == null) {
            return;
        }
        sm.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Unregistering before anything else makes the listener one-shot, so each collect
                // call records at most one reading.
                sm.unregisterListener(this);
                // The sensor reports a float and the cast drops any fraction, e.g. 1234.0 becomes
                // 1234.
                final long steps = (long) event.values[0];
                RunnableHelper.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        StatisModel.recordEvent(EVENT_STEPS, steps, force);
                    }
                });
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        }, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
}
