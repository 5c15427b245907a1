package com.melsatra.insta360.sdk.render.controller.gyro;

/**
 * Hands out a gyro rotation matrix (4x4, 16 floats) for a time, and the camera axes it is in.
 */
public interface GyroMatrixProvider {

    float[] getMatrix(double time);

    GyroMatrixType getGyroMatrixType();
}
