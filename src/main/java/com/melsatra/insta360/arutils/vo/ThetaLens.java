/*
 * Built for type code 1; its first four coefficients equal CHuakeLens's, and only the fifth
 * differs in sign, -0.0004 against 0.0004.
 */
package com.melsatra.insta360.arutils.vo;

public class ThetaLens extends BaseFishEyeLens {

    public ThetaLens(int lenVersion,int offsetVersion) {
        super(lenVersion,offsetVersion,220, 20);
        coefficients = new double[]{
                Math.pow(10,-9) * -2.494,
                Math.pow(10,-7) * -1.045,
                Math.pow(10,-6) * -7.897,
                0.0192,
                -0.0004
        };
    }
}
