/*
 * Holds little-star view parameters in the same pattern as the other strategies. initParams sets
 * defaults and bounds, and each constructor keeps a default unless its argument falls within the
 * bounds. Most defaults sit at the top of their range, while degreeX starts at its lower bound of
 * -90. The six-argument constructor also sets mDegreeY, which has no bounds check and no default
 * set here.
 */
package com.melsatra.insta360.sdk.render.renderer.strategy;

public class LittleStarStrategy extends BaseRenderEffectStrategy {

    public LittleStarStrategy() {
    }

    /**
     * @param normalFov 100~148     默认148
     */
    public LittleStarStrategy(double normalFov) {
        // For example, 90 is below the minimum of 100, so mNormalFov stays 148, while 120 is
        // accepted.
        if (normalFov >= mNormalMinFov && normalFov <= mNormalMaxFov) {
            this.mNormalFov = normalFov;
        }
    }

    /**
     * @param normalFov 100~148     默认148
     * @param normalDis 650~790     默认790
     */
    public LittleStarStrategy(double normalFov, double normalDis) {
        if (normalFov >= mNormalMinFov && normalFov <= mNormalMaxFov) {
            this.mNormalFov = normalFov;
        }
        // Accepted distances run from 650 to 790 inclusive; for example, 800 is ignored and 790
        // stays.
        if (normalDis >= mNormalMinDistance && normalDis <= mNormalMaxDistance) {
            this.mNormalDistance = normalDis;
        }
    }

    /**
     * @param normalFov 100~148     默认148
     * @param normalDis 650~790     默认790
     * @param vrFov     90~140      默认140
     * @param vrDis     650~750     默认750
     */
    public LittleStarStrategy(double normalFov, double normalDis, double vrFov, double vrDis) {
        if (normalFov >= mNormalMinFov && normalFov <= mNormalMaxFov) {
            this.mNormalFov = normalFov;
        }
        if (normalDis >= mNormalMinDistance && normalDis <= mNormalMaxDistance) {
            this.mNormalDistance = normalDis;
        }
        // VR fov must lie within 90..140 and VR distance within 650..750, both inclusive.
        if (vrFov >= mVRMinFov && vrFov <= mVRMaxFov) {
            this.mVRFov = vrFov;
        }
        if (vrDis >= mVRMinDistance && vrDis <= mVRMaxDistance) {
            this.mVRDistance = vrDis;
        }
    }

    /**
     * @param normalFov 100~148     默认148
     * @param normalDis 650~790     默认790
     * @param vrFov     90~140      默认140
     * @param vrDis     650~750     默认750
     * @param degreeX   -90~90      默认-90
     */
    public LittleStarStrategy(double normalFov, double normalDis, double vrFov, double vrDis, double degreeX) {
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
        // Because the default already equals the lower bound, passing -90 changes nothing, while 0
        // turns the tilt to level.
        if (degreeX >= mMinDegreeX && degreeX <= mMaxDegreeX) {
            this.mDegreeX = degreeX;
        }
    }

    /**
     * @param normalFov 100~148     默认148
     * @param normalDis 650~790     默认790
     * @param vrFov     90~140      默认140
     * @param vrDis     650~750     默认750
     * @param degreeX   -90~90      默认-90
     */
    public LittleStarStrategy(double normalFov, double normalDis, double vrFov, double vrDis, double degreeX, double degreeY) {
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
        if (degreeX >= mMinDegreeX && degreeX <= mMaxDegreeX) {
            this.mDegreeX = degreeX;
        }
        // Taken as given, with no range check, unlike every other parameter.
        this.mDegreeY = degreeY;
    }

    /**
     * The fov and distance defaults equal their maxima (148, 140, 790, 750), so any accepted
     * argument can only narrow or keep them.
     */
    @Override
    protected void initParams() {
        mNormalFov = 148;
        mNormalMinFov = 100;
        mNormalMaxFov = 148;
        mVRFov = 140;
        mVRMinFov = 90;
        mVRMaxFov = 140;
        mNormalDistance = 790;
        mNormalMinDistance = 650;
        mNormalMaxDistance = 790;
        mVRDistance = 750;
        mVRMinDistance = 650;
        mVRMaxDistance = 750;
        mDegreeX = -90;
        mMinDegreeX = -90;
        mMaxDegreeX = 90;
    }

}
