package com.melsatra.insta360.sdk.render.controller.gyro;

/**
 * Which camera's gyro axes a gyro matrix is in.
 */
public enum GyroMatrixType {
    ONE,
    AIR
}
