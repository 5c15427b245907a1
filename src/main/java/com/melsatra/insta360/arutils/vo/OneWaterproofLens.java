/*
 * Built for type code 17; its coefficients are OneLens's rounded to four decimals, but it passes
 * 16 instead of 20 to the superclass.
 */
package com.melsatra.insta360.arutils.vo;

public class OneWaterproofLens extends BaseFishEyeLens {
    public OneWaterproofLens(int lenVersion,int offsetVersion) {
        super(lenVersion, offsetVersion, 210, 16);
        coefficients = new double[]{
                Math.pow(10,-9) * -8.8568,
                Math.pow(10,-6) * 1.1095,
                Math.pow(10,-5) * -5.045,
                Math.pow(10,-2) * 2.4317,
                Math.pow(10,-3) * -2.8074
        };
    }
}
