package com.melsatra.insta360.sdk.render.util;

/**
 * Gamma-encodes a blend weight (0..1), so that two lenses blended with w and 1 - w keep an even
 * brightness across the seam. The geometries call the one function under four names.
 */
public class GammaUtil {
    public static final float GAMMA = 2.2f;

    public static float toGamma(float value) {
        if (value <= 0) {
            return 0;
        }
        return (float) Math.pow(Math.min(1, value), 1 / GAMMA);
    }

    public static float correct(float value) {
        return toGamma(value);
    }

    public static float apply(float value) {
        return toGamma(value);
    }

    public static float encode(float value) {
        return toGamma(value);
    }
}
