/*
 * Built for offset version 4 under types 13 and 32; it has the same coefficients as
 * Vr180CompactLens but passes 20, not 5.
 */
package com.melsatra.insta360.arutils.vo;

/**
 * OffsetVersion == 4
 */
public class Vr180Lens extends BaseFishEyeLens{
    public Vr180Lens(int lenVersion,int offsetVersion) {
        super(lenVersion,offsetVersion, 210,  20);
        coefficients = new double[]{
                -3.4541e-07,4.0685e-05,-0.001663,1,0
        };
    }
}
