package com.galsanix.sdk.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashMap;

/**
 * Follows the phone's tilt with the accelerometer and reports it on the main thread as "pitch",
 * the angle in degrees between gravity and the screen's normal, and "yaw", the angle between
 * gravity and the screen's x axis. A phone held upright and level gives 90 for both.
 */
public class OrientationRecord implements SensorEventListener {
    public interface OnSensorDataChangeListener {
        void onDataUpdate(HashMap<String, Double> valueList);
    }

    private final SensorManager sensorManager;
    private final OnSensorDataChangeListener listener;

    public OrientationRecord(Context context, OnSensorDataChangeListener listener) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    /**
     * Starts the readings, one every delayMillis milliseconds.
     */
    public void start(int delayMillis) {
        // registerListener takes the sampling period in microseconds, hence the factor: 20 ms
        // gives 20000. The period is only a hint, and events may come faster or slower. With no
        // accelerometer, getDefaultSensor returns null and no readings arrive.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                delayMillis * 1000);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        double x = event.values[0];
        double y = event.values[1];
        double z = event.values[2];
        // The length of the measured acceleration, about 9.81 m/s² at rest. A zero length makes
        // both ratios below NaN.
        double gravity = Math.sqrt(x * x + y * y + z * z);
        // A new map for each event, so the listener may keep it.
        HashMap<String, Double> values = new HashMap<>();
        // Example: lying flat on its back, (0, 0, 9.81) gives pitch 0. Upright, (0, 9.81, 0) gives
        // pitch 90 and yaw 90.
        values.put("pitch", Math.toDegrees(Math.acos(z / gravity)));
        values.put("yaw", Math.toDegrees(Math.acos(x / gravity)));
        listener.onDataUpdate(values);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
