package com.melsatra.insta360.sdk.render.renderer.strategy;

import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

/**
 * A preset's values and their bounds, set by initParams, which the constructor calls first so
 * that subclass constructors can check their arguments against the bounds. A VR value of 0 or
 * less means the normal one.
 */
public abstract class BaseRenderEffectStrategy implements IRenderEffectStrategy {
    protected double mNormalFov;
    protected double mNormalMinFov;
    protected double mNormalMaxFov;
    protected double mVRFov;
    protected double mVRMinFov;
    protected double mVRMaxFov;
    protected double mNormalDistance;
    protected double mNormalMinDistance;
    protected double mNormalMaxDistance;
    protected double mVRDistance;
    protected double mVRMinDistance;
    protected double mVRMaxDistance;
    /** Tilt about the X axis in degrees: -90 looks straight down. */
    protected double mDegreeX;
    protected double mMinDegreeX;
    protected double mMaxDegreeX;
    /** Turn about the Y axis in degrees. */
    protected double mDegreeY;

    public BaseRenderEffectStrategy() {
        initParams();
    }

    protected abstract void initParams();

    @Override
    public double getFov(boolean vrMode) {
        return vrMode && mVRFov > 0 ? mVRFov : mNormalFov;
    }

    @Override
    public double getDistance(boolean vrMode) {
        return vrMode && mVRDistance > 0 ? mVRDistance : mNormalDistance;
    }

    /**
     * The view's turn by mDegreeY about Y after its tilt by mDegreeX about X, passed through
     * changeDefaultOrientation. The engine turns the model the inverse way of its orientation, so
     * the little planet's -90 puts the ground ahead.
     */
    @Override
    public Quaternion getDefaultOrientation() {
        Quaternion orientation = new Quaternion().fromAngleAxis(Vector3.Axis.Y, mDegreeY)
                .multiply(new Quaternion().fromAngleAxis(Vector3.Axis.X, mDegreeX));
        return changeDefaultOrientation(orientation);
    }

    /**
     * Lets a preset replace the start orientation; this one keeps it.
     */
    public Quaternion changeDefaultOrientation(Quaternion oriQuaternion) {
        return oriQuaternion;
    }
}
