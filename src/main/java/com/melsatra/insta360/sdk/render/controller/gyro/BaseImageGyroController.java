package com.melsatra.insta360.sdk.render.controller.gyro;

import org.rajawali3d.math.Quaternion;

/**
 * Levels one image from the gyro data it was shot with.
 */
public abstract class BaseImageGyroController {

    public abstract Quaternion getGyroQuaternion();
}
