package com.melsatra.insta360.sdk.render.controller.gyro;

/**
 * Called each frame to apply gyro data; field is the matrix passed in, or null to decode one.
 */
public interface OnGyroDecodeGetter {

    void onUpdate(float[] field);
}
