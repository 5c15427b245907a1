/*
 * Used for type code 4, for any code LensFactory does not recognise, and when parseOffset finds no
 * type token; the version it receives goes to the superclass unchanged.
 */
package com.melsatra.insta360.arutils.vo;

import com.melsatra.insta360.arutils.utils.Insta360Log;

public class BHuakeLens extends BaseFishEyeLens {

    public BHuakeLens(int lenVersion,int offsetVersion) {
        super(lenVersion,offsetVersion,236,30);
        coefficients = new double[]{
                Math.pow(10,-9) * 1.014,
                Math.pow(10,-7) * -5.955,
                Math.pow(10,-6) * 8.474,
                0.0183,
                0.0007
        };
        Insta360Log.i("XYM","华科B端LEN lenVersion:"+lenVersion+" offsetVersion:"+offsetVersion);
    }
}
