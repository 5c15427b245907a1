/*
 * LensFactory builds one per lens for type code 2; its third coefficient is scaled by 10^-6
 * (-7.897e-6), where the type-10 and type-11 lenses use 10^-5.
 */
package com.melsatra.insta360.arutils.vo;

import com.melsatra.insta360.arutils.utils.Insta360Log;

public class CHuakeLens extends BaseFishEyeLens {
    public CHuakeLens(int lenVersion,int offsetVersion) {
        super(lenVersion,offsetVersion,210, 25);
        coefficients = new double[]{
                Math.pow(10,-9) * -2.494,
                Math.pow(10,-7) * -1.045,
                Math.pow(10,-6) * -7.897,
                0.0192,
                0.0004
        };
        Insta360Log.i("XYM","C端LEN lenVersion:"+lenVersion+" offsetVersion:"+offsetVersion);
    }
}
