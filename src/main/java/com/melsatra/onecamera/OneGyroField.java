package com.melsatra.onecamera;

/**
 * One gyro sample from the camera: time, accelerations and rotation rates on x, y and z.
 */
public class OneGyroField {
    public long timestampNs;
    public double[] accels = new double[3];
    public double[] gyros = new double[3];
}
