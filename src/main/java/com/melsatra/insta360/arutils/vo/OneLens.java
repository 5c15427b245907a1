/*
 * LensFactory uses it for type code 13 unless the offset version is 4 or 11; its second
 * coefficient is scaled by 10^-6, giving about 1.1095e-6.
 */
package com.melsatra.insta360.arutils.vo;

public class OneLens extends BaseFishEyeLens {
    public OneLens(int lenVersion,int offsetVersion) {
        super(lenVersion, offsetVersion, 210, 20);
        coefficients = new double[]{
                Math.pow(10,-9) * -8.856800079345703,
                Math.pow(10,-6) * 1.1095000505447388,
                Math.pow(10,-5) * -5.045000076293945,
                Math.pow(10,-2) * 2.4316999912261963,
                Math.pow(10,-3) * -2.8073999881744385
        };
    }
}
