/*
 * Built for type code 14; its fifth coefficient, 10^-4 times -8.7373, is about -8.74e-4 rather
 * than zero.
 */
package com.melsatra.insta360.arutils.vo;

public class PhilipsLens extends BaseFishEyeLens {
    public PhilipsLens(int lenVersion,int offsetVersion) {
        super(lenVersion, offsetVersion, 210, 25);
        coefficients = new double[]{
                Math.pow(10,-9) * -2.0802,
                Math.pow(10,-7) * 2.2256,
                Math.pow(10,-5) * -1.3445,
                Math.pow(10,-2) * 1.5051,
                Math.pow(10,-4) * -8.7373
        };
    }
}
