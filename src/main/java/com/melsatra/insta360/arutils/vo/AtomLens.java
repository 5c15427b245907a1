/*
 * LensFactory builds one per lens for type code 8; unlike the type-10 and type-11 lenses, its
 * fifth coefficient is nonzero (-0.0025).
 */
package com.melsatra.insta360.arutils.vo;

import com.melsatra.insta360.arutils.utils.Insta360Log;

public class AtomLens extends BaseFishEyeLens {
    public AtomLens(int lenVersion,int offsetVersion) {
        super(lenVersion, offsetVersion, 220, 10);
        coefficients = new double[]{
                Math.pow(10,-9) * -4.1093,
                Math.pow(10,-7) * 6.7575,
                Math.pow(10,-5) * -3.679,
                0.0169,
                -0.0025
        };
        Insta360Log.i("XYM","Atom LEN lenVersion:"+lenVersion+" offsetVersion:"+offsetVersion);
    }
}
