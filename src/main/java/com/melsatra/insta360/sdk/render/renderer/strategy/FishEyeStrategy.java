/*
 * Holds fisheye view parameters. initParams sets each default together with its allowed range, and
 * every constructor overwrites a default only when the argument lies inside that range, otherwise
 * silently keeping the default. The checks read the limits from initParams, so those must already
 * be set when a constructor body runs.
 */
package com.melsatra.insta360.sdk.render.renderer.strategy;

public class FishEyeStrategy extends BaseRenderEffectStrategy {

    public FishEyeStrategy() {
    }

    /**
     * @param normalFov 0~100   默认100
     * @param normalDis 650~1588   默认650
     */
    public FishEyeStrategy(double normalFov, double normalDis) {
        // For example, normalFov 120 exceeds the maximum of 100 and leaves mNormalFov at 100,
        // while 80 is accepted.
        if (normalFov >= mNormalMinFov && normalFov <= mNormalMaxFov) {
            this.mNormalFov = normalFov;
        }
        if (normalDis >= mNormalMinDistance && normalDis <= mNormalMaxDistance) {
            this.mNormalDistance = normalDis;
        }
    }

    /**
     * @param normalFov 0~100   默认100
     * @param normalDis 650~1588   默认650
     * @param vrFov     75~140  默认108
     * @param vrDis     375     默认375
     */
    public FishEyeStrategy(double normalFov, double normalDis, double vrFov, double vrDis) {
        if (normalFov >= mNormalMinFov && normalFov <= mNormalMaxFov) {
            this.mNormalFov = normalFov;
        }
        if (normalDis >= mNormalMinDistance && normalDis <= mNormalMaxDistance) {
            this.mNormalDistance = normalDis;
        }
        if (vrFov >= mVRMinFov && vrFov <= mVRMaxFov) {
            this.mVRFov = vrFov;
        }
        // The VR distance minimum and maximum are both 375, so only exactly 375 passes and any
        // other value is ignored.
        if (vrDis >= mVRMinDistance && vrDis <= mVRMaxDistance) {
            this.mVRDistance = vrDis;
        }
    }

    /**
     * @param normalFov 0~100   默认100
     * @param normalDis 650~1588   默认650
     * @param vrFov     75~140  默认108
     * @param vrDis     375     默认375
     * @param degreeX   -90~90 默认0
     */
    public FishEyeStrategy(double normalFov, double normalDis, double vrFov, double vrDis, double degreeX) {
        if (normalFov >= mNormalMinFov && normalFov <= mNormalMaxFov) {
            this.mNormalFov = normalFov;
        }
        if (normalDis >= mNormalMinDistance && normalDis <= mNormalMaxDistance) {
            this.mNormalDistance = normalDis;
        }
        if (vrFov >= mVRMinFov && vrFov <= mVRMaxFov) {
            this.mVRFov = vrFov;
        }
        if (vrDis >= mVRMinDistance && vrDis <= mVRMaxDistance) {
            this.mVRDistance = vrDis;
        }
        // A value outside -90..90, such as 120, leaves mDegreeX at its default of 0.
        if (degreeX >= mMinDegreeX && degreeX <= mMaxDegreeX) {
            this.mDegreeX = degreeX;
        }
    }

    /**
     * The normal distance default equals its minimum of 650, and the normal fov default equals its
     * maximum of 100, so each default sits at one end of its range.
     */
    @Override
    protected void initParams() {
        mNormalFov = 100;
        mNormalMinFov = 0;
        mNormalMaxFov = 100;
        mVRFov = 108;
        mVRMinFov = 75;
        mVRMaxFov = 140;
        mNormalDistance = 650;
        mNormalMinDistance = 650;
        mNormalMaxDistance = 1588;
        mVRDistance = 375;
        mVRMinDistance = 375;
        mVRMaxDistance = 375;
        mDegreeX = 0;
        mMinDegreeX = -90;
        mMaxDegreeX = 90;
    }

}
