/*
 * Built for type code 12; it passes 200 and 20 upward and ends its coefficients with -0.001.
 */
package com.melsatra.insta360.arutils.vo;

public class ProLens extends BaseFishEyeLens {
    public ProLens(int lenVersion,int offsetVersion) {
        super(lenVersion,offsetVersion,200,20);
        coefficients = new double[]{
                Math.pow(10,-9) * -3.2436,
                Math.pow(10,-7) * 1.3047,
                Math.pow(10,-5) * -1.6306,
                0.0331,
                -0.001
        };
    }
}
