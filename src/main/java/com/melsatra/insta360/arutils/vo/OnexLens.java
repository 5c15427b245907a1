/*
 * Built for type code 19; it passes 190 and 13 upward and sets five coefficients, the last being
 * zero.
 */
package com.melsatra.insta360.arutils.vo;

public class OnexLens extends BaseFishEyeLens {
    public OnexLens(int lenVersion,int offsetVersion) {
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
