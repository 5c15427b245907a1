/*
 * Sets a ball preset: the camera stands 1600 units out with a 90-degree field of view, in normal
 * and VR mode alike, with no start tilt.
 */
package com.melsatra.insta360.sdk.render.renderer.strategy;

/**
 * Magic-ball preset: the camera stands outside the sphere and shows it whole, as a ball.
 */
public class MagicBallStrategy extends BaseRenderEffectStrategy {

    public MagicBallStrategy() {
    }

    /**
     * @param normalFov 60~120   默认90
     * @param normalDis 1200~2400 默认1600
     */
    public MagicBallStrategy(double normalFov, double normalDis) {
        // initParams has already run in the super constructor, so the bounds are set here. An
        // out-of-range field of view, such as 150 against 60..120, is ignored and the default 90
        // stays.
        if (normalFov >= mNormalMinFov && normalFov <= mNormalMaxFov) {
            this.mNormalFov = normalFov;
        }
        // Distance is checked the same way: 1000 is below 1200, so 1600 stays.
        if (normalDis >= mNormalMinDistance && normalDis <= mNormalMaxDistance) {
            this.mNormalDistance = normalDis;
        }
    }

    @Override
    protected void initParams() {
        mNormalFov = 90;
        mNormalMinFov = 60;
        mNormalMaxFov = 120;
        mVRFov = 90;
        mVRMinFov = 60;
        mVRMaxFov = 120;
        mNormalDistance = 1600;
        mNormalMinDistance = 1200;
        mNormalMaxDistance = 2400;
        mVRDistance = 1600;
        mVRMinDistance = 1200;
        mVRMaxDistance = 2400;
        mDegreeX = 0;
        mMinDegreeX = -90;
        mMaxDegreeX = 90;
    }
}
