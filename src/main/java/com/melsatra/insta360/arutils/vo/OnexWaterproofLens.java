/*
 * Built for type code 27 with exactly the same fixed integers and coefficients as the type-19
 * lens.
 */
package com.melsatra.insta360.arutils.vo;

public class OnexWaterproofLens extends BaseFishEyeLens {
    public OnexWaterproofLens(int lenVersion,int offsetVersion) {
        super(lenVersion, offsetVersion, 190, 13);
        coefficients = new double[]{
                -1.4809e-08,
                1.8402e-06,
                -5.9584e-05,
                0.023693,
                0
        };
    }
}
