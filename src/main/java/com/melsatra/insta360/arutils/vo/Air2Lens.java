/*
 * LensFactory builds one per lens for type code 11; the constructor passes both versions and two
 * fixed integers upward, then sets five coefficients and logs the versions.
 */
package com.melsatra.insta360.arutils.vo;

import com.melsatra.insta360.arutils.utils.Insta360Log;

public class Air2Lens extends BaseFishEyeLens {
    public Air2Lens(int version,int offsetVersion) {
        super(version, offsetVersion, 214, 10);
        // Each entry is a mantissa times a power of ten, so the first is about -2.64e-9 and the
        // fifth is 0.
        coefficients = new double[]{
                Math.pow(10,-9) * -2.6403000354766846,
                Math.pow(10,-7) * 2.482800006866455,
                Math.pow(10,-5) * -1.8188999891281128,
                0.016899999231100082,
                0
        };
        Insta360Log.i("XYM","Air2 LEN lenVersion:"+version+" offsetVersion:"+offsetVersion);
    }
}
