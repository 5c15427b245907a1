/*
 * Built for type code 24 with the same two fixed integers as the type-29 lens and a larger fourth
 * coefficient, 0.0256.
 */
package com.melsatra.insta360.arutils.vo;

public class OnexDivingWaterLens extends BaseFishEyeLens {
    public OnexDivingWaterLens(int lenVersion,int offsetVersion) {
        super(lenVersion,offsetVersion, 196, 16);
        coefficients = new double[]{
                -1.7215e-08,
                2.2326e-06,
                -7.0571e-05,
                0.025600,
                0
        };
    }
}
