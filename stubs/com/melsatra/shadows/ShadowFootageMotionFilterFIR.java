// Stand-in for the native FIR footage motion filter (libgyrostabilizer) behind
// com.melsatra.algorithm.FootageMotionFilterFIR: a Robolectric shadow of its native methods.
package com.melsatra.shadows;

import com.melsatra.algorithm.FootageMotionFilterFIR;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the orientations fed to it (x y z w, time in seconds). At a time it averages those within
 * ten minimum time steps on either side and returns the rotation that takes the nearest fed
 * orientation to that average, followed (multiplied on the right) by a half turn about z for every
 * footage type but 4: the half turn that the callers append after it to take it off again.
 */
@Implements(FootageMotionFilterFIR.class)
public class ShadowFootageMotionFilterFIR {
    private final List<double[]> fed = new ArrayList<>(); // {t, x, y, z, w}
    private double minTimeStep = 0.025;
    private int footageType;

    @Implementation
    protected void nativeSetMinTimeStep(double step) {
        if (step > 0) {
            minTimeStep = step;
        }
    }

    @Implementation
    protected void nativeSetFootageType(int type) {
        footageType = type;
    }

    @Implementation
    protected void nativeFeed(double[] q, double timestamp) {
        fed.add(new double[]{timestamp, q[0], q[1], q[2], q[3]});
    }

    @Implementation
    protected void nativeGetSmoothedRotation(double[] out, double timestamp) {
        double[] nearest = null;
        double[] sum = new double[4];
        double[] halfTurn = footageType == 4 ? QuatMath.identity() : new double[]{0, 0, 1, 0};
        double half = 10 * minTimeStep;
        for (double[] s : fed) {
            if (nearest == null || Math.abs(s[0] - timestamp) < Math.abs(nearest[0] - timestamp)) {
                nearest = s;
            }
        }
        if (nearest == null) {
            System.arraycopy(halfTurn, 0, out, 0, 4);
            return;
        }
        for (double[] s : fed) {
            if (Math.abs(s[0] - timestamp) <= half + 1e-6 || s == nearest) {
                double sign = s[1] * nearest[1] + s[2] * nearest[2] + s[3] * nearest[3] + s[4] * nearest[4] < 0 ? -1 : 1;
                for (int i = 0; i < 4; i++) {
                    sum[i] += sign * s[i + 1];
                }
            }
        }
        double[] q = {nearest[1], nearest[2], nearest[3], nearest[4]};
        double[] r = QuatMath.normalize(QuatMath.mul(QuatMath.conj(QuatMath.normalize(q)), QuatMath.normalize(sum)));
        r = QuatMath.mul(r, halfTurn);
        System.arraycopy(r, 0, out, 0, 4);
    }
}
