/*
 * LensFactory builds one per lens for type code 10; it is built the same way as the type-11 lens,
 * with 200 in place of 214 and its own coefficients.
 */
package com.melsatra.insta360.arutils.vo;

import com.melsatra.insta360.arutils.utils.Insta360Log;

public class AirLens extends BaseFishEyeLens {

    public AirLens(int lenVersion,int offsetVersion) {
        super(lenVersion,offsetVersion, 200, 10);
        coefficients = new double[]{
                Math.pow(10,-9) * -2.015000104904175,
                Math.pow(10,-7) * 1.3324999809265137,
                Math.pow(10,-5) * -1.129699945449829,
                0.016599999740719795,
                0
        };
        Insta360Log.i("XYM","Air LEN lenVersion:"+lenVersion+" offsetVersion:"+offsetVersion);
    }
}
