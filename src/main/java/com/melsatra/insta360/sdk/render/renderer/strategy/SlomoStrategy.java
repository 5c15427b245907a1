/*
 * Sets a preset that views from the sphere's centre (distance 0) with an 80-degree field of view,
 * widened to 100 in VR mode.
 */
package com.melsatra.insta360.sdk.render.renderer.strategy;

/**
 * Slow-motion preset: a plain perspective view from the sphere's centre.
 */
public class SlomoStrategy extends BaseRenderEffectStrategy {

    public SlomoStrategy() {
    }

    @Override
    protected void initParams() {
        mNormalFov = 80;
        mNormalMinFov = 40;
        mNormalMaxFov = 100;
        mVRFov = 100;
        mVRMinFov = 75;
        mVRMaxFov = 140;
        mNormalDistance = 0;
        mNormalMinDistance = 0;
        mNormalMaxDistance = 400;
        // A value of zero makes getDistance fall back to the normal distance in VR mode, which is
        // also 0.
        mVRDistance = 0;
        mVRMinDistance = 0;
        mVRMaxDistance = 0;
        mDegreeX = 0;
        mMinDegreeX = -90;
        mMaxDegreeX = 90;
    }
}
