/*
 * LensFactory builds one per lens for type code 9; its first coefficient is scaled by 10^-10,
 * giving -9.5596e-10, and nothing is logged.
 */
package com.melsatra.insta360.arutils.vo;

public class EvetarLens extends BaseFishEyeLens {
    public EvetarLens(int lenVersion,int offsetVersion) {
        super(lenVersion,offsetVersion, 210, 20);
        coefficients = new double[]{
                Math.pow(10,-10)* -9.5596,
                Math.pow(10,-7)* -2.7019,
                Math.pow(10,-5)* 1.2190,
                0.0171,
                0.0026
        };

    }
}
