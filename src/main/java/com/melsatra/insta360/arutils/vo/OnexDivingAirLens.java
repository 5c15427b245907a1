/*
 * Built for type code 29; it shares 196 and 16 with the type-24 lens but has its own coefficients,
 * written directly in exponent form.
 */
package com.melsatra.insta360.arutils.vo;

public class OnexDivingAirLens extends BaseFishEyeLens {
    public OnexDivingAirLens(int lenVersion,int offsetVersion) {
        super(lenVersion,offsetVersion, 196, 16);
        coefficients = new double[]{
                -1.4266e-08,
                2.0052e-06,
                -6.86e-05,
                0.024029,
                0
        };
    }
}
