package com.melsatra.insta360.sdk.render.renderer.strategy;

import org.rajawali3d.math.Quaternion;

/**
 * A view preset: the camera's field of view (degrees) and distance from the sphere's centre, in
 * normal and in VR (split-screen) mode, and the orientation the model starts at.
 */
public interface IRenderEffectStrategy {
    double getFov(boolean vrMode);

    double getDistance(boolean vrMode);

    Quaternion getDefaultOrientation();
}
