/*
 * Smooths device pitch and yaw with five-sample moving averages and converts them into a validity
 * check and percentages. getValuesByMap feeds both buffers, and getPitch and getYaw re-read them.
 * The buffers are static, so every instance shares one history; with no samples yet, getPitch and
 * getYaw compute 0.0/0 and return NaN.
 */
package com.galsanix.sdk.sensors;

import com.galsanix.sdk.MWConstants;

import java.util.HashMap;
import java.util.LinkedList;

public class SensorDataModel {
    private static final int MOVING_AVERAGE_LENGTH = 5;
    private static final LinkedList<Double> pitchBuffer = new LinkedList<>();
    private static final LinkedList<Double> yawBuffer = new LinkedList<>();

    /**
     * Drops the oldest sample once five are held, so early calls average fewer values; after 10,
     * 20, 30 the result is 20.
     */
    private double getMovingAverage(LinkedList<Double> buffer, Double newValue) {
        if (buffer.size() == SensorDataModel.MOVING_AVERAGE_LENGTH) {
            buffer.pop();
        }
        buffer.add(newValue);
        double sum = 0;
        for (Double item : buffer) {
            sum += item;
        }
        return sum / buffer.size();
    }

    public double getPitch() {
        double sum = 0;
        for (Double item : pitchBuffer) {
            sum += item;
        }
        return sum / pitchBuffer.size();
    }

    /**
     * Measures pitch from 180 on a 0-100 scale: pitch 90 gives |-90 % 180| = 90, so 50, and pitch
     * 270 also gives 50.
     */
    public int getPitchPercent(double pitch) {
        return (int) (Math.abs((pitch - 180) % 180) * 100 / 180);
    }

    public double[] getValuesByMap(HashMap<String, Double> angles) {
        Double pitch = angles.get("pitch");
        Double yaw = angles.get("yaw");
        pitch = getMovingAverage(pitchBuffer, pitch);
        yaw = getMovingAverage(yawBuffer, yaw);
        return new double[]{pitch, yaw};
    }

    public double getYaw() {
        double sum = 0;
        for (Double item : yawBuffer) {
            sum += item;
        }
        return sum / yawBuffer.size();
    }

    /**
     * Both smoothed angles must lie strictly within their front or back tolerance of 90 degrees.
     */
    public boolean isValid(double[] angleValues, boolean frontValid) {
        int constrainPitchAngle;
        int constrainYawAngle;
        if (frontValid) {
            constrainPitchAngle = MWConstants.CONSTRAIN_FRONT_PITCH;
            constrainYawAngle = MWConstants.CONSTRAIN_FRONT_YAW;
        } else {
            constrainPitchAngle = MWConstants.CONSTRAIN_BACK_PITCH;
            constrainYawAngle = MWConstants.CONSTRAIN_BACK_YAW;
        }
        return Math.abs(angleValues[0] - 90) < constrainPitchAngle &&
                Math.abs(angleValues[1] - 90) < constrainYawAngle;
    }

    /**
     * Unlike pitch, the sign is kept because Java's % follows the dividend: yaw 135 gives 50, yaw
     * 45 gives -50.
     */
    public int getYawPercent(double yaw) {
        return (int) ((yaw - 90) % 90 * 100 / 90);
    }
}
