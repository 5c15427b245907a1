// Stand-in for the native footage motion filter (libgyrostabilizer) behind
// com.melsatra.algorithm.FootageMotionFilter: a Robolectric shadow of its native methods.
package com.melsatra.shadows;

import com.melsatra.algorithm.FootageMotionFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Smooths the orientations it is fed with an exponential moving average (weight 1 / window for
 * each new one, or the smooth factor once set) and returns the rotation that takes the orientation
 * fed to the smoothed one. A window of 0 or 1 follows the input, so it returns the identity.
 */
@Implements(FootageMotionFilter.class)
public class ShadowFootageMotionFilter {
    private double weight = 1;
    private double[] smoothed;

    @Implementation
    protected void nativeCreate(int filterWinSize) {
        weight = 1.0 / Math.max(1, filterWinSize);
    }

    @Implementation
    protected void nativeSetSmoothFactor(float factor, float horizonFactor) {
        if (factor > 0 && factor <= 1) {
            weight = factor;
        }
    }

    private double[] correction(double[] q) {
        smoothed = smoothed == null ? q : QuatMath.slerp(smoothed, q, weight);
        return QuatMath.normalize(QuatMath.mul(QuatMath.conj(q), smoothed));
    }

    @Implementation
    protected double[] nativeGetFootageMotionQuatation(double[] srcQuatation, int index) {
        return correction(QuatMath.normalize(srcQuatation));
    }

    @Implementation
    protected double[] nativeGetFootageMotionMatrix(double[] srcMatrix, int index) {
        double[] out = new double[9];
        QuatMath.toMatrix(correction(QuatMath.fromMatrix(srcMatrix)), out);
        return out;
    }
}
