/*
 * LensFactory builds one per lens for type code 15; the fourth coefficient, written as 10^-2 times
 * 1.8777, is 0.018777.
 */
package com.melsatra.insta360.arutils.vo;

public class LiteLens extends BaseFishEyeLens {
    public LiteLens(int lenVersion,int offsetVersion) {
        super(lenVersion, offsetVersion, 203, 10);
        coefficients = new double[]{
                Math.pow(10,-9) * -3.38,
                Math.pow(10,-7) * -1.7029,
                Math.pow(10,-5) * 1.3379,
                Math.pow(10,-2) * 1.8777,
                0
        };
    }
}
