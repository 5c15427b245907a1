/*
 * LensFactory builds one per lens for type code 5; its coefficients are close to the type-8
 * lens's, but it passes 25 rather than 10 as the second fixed integer.
 */
package com.melsatra.insta360.arutils.vo;

import com.melsatra.insta360.arutils.utils.Insta360Log;

public class HongjingLens extends BaseFishEyeLens {
    public HongjingLens(int lenVersion,int offsetVersion) {
        super(lenVersion,offsetVersion,220, 25);
        coefficients = new double[]{
                Math.pow(10,-9) * -4.166,
                Math.pow(10,-7) * 6.883,
                Math.pow(10,-5) * -3.770,
                0.0169,
                0
        };
        Insta360Log.i("XYM","HJ LEN lenVersion:"+lenVersion+" offsetVersion:"+offsetVersion);
    }
}
