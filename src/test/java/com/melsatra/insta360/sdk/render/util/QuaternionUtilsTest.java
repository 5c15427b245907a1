/*
 * Plain JUnit checks of QuaternionUtils against Rajawali quaternions, with no Android runtime
 * involved. They cover building a quaternion from Euler angles in radians and reading the angles
 * back, including the pole case. They also cover turning an accelerometer reading, given as
 * strings, into a rotation that carries the remapped reading onto an up vector, blended from a
 * start rotation by a slerp factor.
 */
package com.melsatra.insta360.sdk.render.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public class QuaternionUtilsTest {

    /**
     * Used for exact algebraic comparisons, while vectors are checked at 1e-6.
     */
    private static final double EPS = 1e-9;

    private static void assertVector(double x, double y, double z, Vector3 v) {
        assertEquals(x, v.x, 1e-6);
        assertEquals(y, v.y, 1e-6);
        assertEquals(z, v.z, 1e-6);
    }

    @Test
    public void eulerAnglesToQuaternionAndBack() {
        // yaw turns about x, pitch about y, roll about z, applied roll-last: q = qZ * qY * qX.
        Quaternion yaw = QuaternionUtils.angleQuaternion(Math.PI / 2, 0, 0);
        // A yaw of a quarter turn about x carries +y onto +z.
        assertVector(0, 0, 1, yaw.multiply(new Vector3(0, 1, 0)));
        Quaternion pitch = QuaternionUtils.angleQuaternion(0, Math.PI / 2, 0);
        // A pitch of a quarter turn about y carries +z onto +x.
        assertVector(1, 0, 0, pitch.multiply(new Vector3(0, 0, 1)));
        Quaternion all = QuaternionUtils.angleQuaternion(0.3, -0.2, 0.5);
        Quaternion composed = QuaternionUtils.angleQuaternion(0, 0, 0.5)
                .multiply(QuaternionUtils.angleQuaternion(0, -0.2, 0))
                .multiply(QuaternionUtils.angleQuaternion(0.3, 0, 0));
        // Components are compared directly, not up to sign, because both sides multiply the same
        // factors in the same order.
        assertArrayEquals(new double[]{composed.w, composed.x, composed.y, composed.z},
                new double[]{all.w, all.x, all.y, all.z}, EPS);

        // quaternion2euler reads heading (about y), attitude (about z) and bank (about x) of
        // q = qY(heading) * qZ(attitude) * qX(bank).
        Quaternion q = new Quaternion().fromAngleAxis(Vector3.Axis.Y, Math.toDegrees(0.4))
                .multiply(new Quaternion().fromAngleAxis(Vector3.Axis.Z, Math.toDegrees(-0.3)))
                .multiply(new Quaternion().fromAngleAxis(Vector3.Axis.X, Math.toDegrees(0.7)));
        // fromAngleAxis takes degrees, hence toDegrees above, while quaternion2euler answers in
        // radians.
        assertArrayEquals(new double[]{0.4, -0.3, 0.7}, QuaternionUtils.quaternion2euler(q), EPS);
        assertArrayEquals(new double[]{0, 0, 0}, QuaternionUtils.quaternion2euler(new Quaternion()), EPS);
    }

    @Test
    public void atThePolesHeadingComesFromXAndWAndBankIsZero() {
        // At attitude ±90 heading and bank cannot be told apart, so all of the turn is expected in
        // heading and bank is 0.
        for (double attitude : new double[]{90, -90}) {
            Quaternion q = new Quaternion().fromAngleAxis(Vector3.Axis.Y, 40)
                    .multiply(new Quaternion().fromAngleAxis(Vector3.Axis.Z, attitude));
            double[] e = QuaternionUtils.quaternion2euler(q);
            assertArrayEquals(new double[]{Math.toRadians(40), Math.toRadians(attitude), 0}, e, 1e-6);
        }
    }

    @Test
    public void accelerationTurnsTheRemappedReadingOntoUp() {
        Vector3 up = new Vector3(0, 1, 0);
        Quaternion start = new Quaternion();
        // The plain variant reads (-a1, -a0, a2); the C variant reads (-a0, a1, -a2).
        String[] reading = {"0", "0", "9.8"};
        // The plain variant remaps (0, 0, 9.8) to +z, so the rotation must carry +z onto up.
        Quaternion full = QuaternionUtils.accelerationToQuaternion(up, start, reading, 1f);
        assertVector(0, 1, 0, full.multiply(new Vector3(0, 0, 1)));
        // The C variant remaps the same reading to -z.
        Quaternion fullC = QuaternionUtils.accelerationToQuaternionC(up, start, reading, 1f);
        assertVector(0, 1, 0, fullC.multiply(new Vector3(0, 0, -1)));

        // Here (3, 0, 4) has length 5: the plain variant reads (0, -3, 4)/5 = (0, -0.6, 0.8) and
        // the C variant reads (-3, 0, -4)/5 = (-0.6, 0, -0.8).
        String[] tilted = {"3", "0", "4"};
        assertVector(0, 1, 0, QuaternionUtils.accelerationToQuaternion(up, start, tilted, 1f)
                .multiply(new Vector3(0, -0.6, 0.8)));
        assertVector(0, 1, 0, QuaternionUtils.accelerationToQuaternionC(up, start, tilted, 1f)
                .multiply(new Vector3(-0.6, 0, -0.8)));

        // slerp 0 keeps the start rotation; 0.5 goes half way (45 of the 90 degrees).
        Quaternion kept = QuaternionUtils.accelerationToQuaternion(up, start, reading, 0f);
        // w of ±1 means no rotation, so the identity start is kept.
        assertEquals(1, Math.abs(kept.w), EPS);
        Quaternion half = QuaternionUtils.accelerationToQuaternion(up, start, reading, 0.5f);
        // The full turn from +z to up is 90 degrees, so half of it is 45 and w is cos(22.5
        // degrees).
        assertEquals(Math.cos(Math.toRadians(45) / 2), Math.abs(half.w), 1e-6);
    }
}
