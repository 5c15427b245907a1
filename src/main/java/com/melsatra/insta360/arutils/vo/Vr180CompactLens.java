/*
 * Built for offset version 11 under type 13, and for every type-32 offset version except 4; its
 * fourth coefficient is 1.
 */
package com.melsatra.insta360.arutils.vo;

/**
 * offsetVersion == 11
 */
public class Vr180CompactLens extends BaseFishEyeLens {
    public Vr180CompactLens(int lenVersion,int offsetVersion) {
        super(lenVersion,offsetVersion, 210,  5);
        coefficients = new double[]{
                -3.4541e-07,4.0685e-05,-0.001663,1,0
        };
    }
}
