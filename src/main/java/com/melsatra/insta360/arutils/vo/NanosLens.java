/*
 * LensFactory builds one per lens for type code 16, passing both versions and two fixed integers
 * up before setting its five coefficients.
 */
package com.melsatra.insta360.arutils.vo;

public class NanosLens extends BaseFishEyeLens {
    public NanosLens(int lenVersion,int offsetVersion) {
        super(lenVersion, offsetVersion, 210, 20);
        coefficients = new double[]{
                Math.pow(10,-9) * -3.7618,
                Math.pow(10,-7) * 4.0165,
                Math.pow(10,-5) * -2.1462,
                Math.pow(10,-2) * 1.8393,
                0
        };
    }
}
