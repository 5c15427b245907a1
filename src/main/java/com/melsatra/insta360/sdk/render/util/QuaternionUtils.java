/*
 * Converts between quaternions and Euler angles in radians. It also turns an accelerometer reading
 * given as three strings into a tilt rotation and eases the current rotation toward it with slerp.
 * quaternion2euler returns q[0] from the y/w terms, q[1] as asin(2·test), and q[2] from the x/w
 * terms. For the identity quaternion (w = 1), test is 0 and all three angles come out 0.
 */
package com.melsatra.insta360.sdk.render.util;

import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public class QuaternionUtils {

    public static double[] quaternion2euler(Quaternion q1) {

        double[] q = new double[3];

        double test = q1.x * q1.y + q1.z * q1.w;

        // As test nears ±0.5, asin(2·test) reaches ±π/2 and the general atan2 forms stop being
        // defined. The 0.4999999 threshold catches these cases despite rounding and sets the third
        // angle to 0.
        if (test >= 0.4999999) { // singularity at north pole
            q[0] = 2 * Math.atan2(q1.x, q1.w);
            q[1] = Math.PI / 2;
            q[2] = 0;
            return q;
        }

        if (test <= -0.4999999) { // singularity at south pole
            q[0] = -2 * Math.atan2(q1.x, q1.w);
            q[1] = -Math.PI / 2;
            q[2] = 0;
            return q;
        }

        double sqx = q1.x * q1.x;
        double sqy = q1.y * q1.y;
        double sqz = q1.z * q1.z;

        q[0] = Math.atan2(2 * q1.y * q1.w - 2 * q1.x * q1.z, 1 - 2 * sqy - 2 * sqz);
        q[1] = Math.asin(2 * test);
        q[2] = Math.atan2(2 * q1.x * q1.w - 2 * q1.y * q1.z, 1 - 2 * sqx - 2 * sqz);

        return q;
    }

    /**
     * 欧拉角转成四元数
     * 注意 角度是弧度 非角度
     */
    public static Quaternion angleQuaternion(double yaw, double pitch, double roll) {
        double cosYaw = Math.cos(yaw * 0.5);
        double sinYaw = Math.sin(yaw * 0.5);
        double cosPitch = Math.cos(pitch * 0.5);
        double sinPitch = Math.sin(pitch * 0.5);
        double cosRoll = Math.cos(roll * 0.5);
        double sinRoll = Math.sin(roll * 0.5);
        Quaternion q = new Quaternion();
        q.x = sinYaw * cosPitch * cosRoll - cosYaw * sinPitch * sinRoll;
        q.y = cosYaw * sinPitch * cosRoll + sinYaw * cosPitch * sinRoll;
        q.z = cosYaw * cosPitch * sinRoll - sinYaw * sinPitch * cosRoll;
        q.w = cosYaw * cosPitch * cosRoll + sinYaw * sinPitch * sinRoll;
        return q;
    }

    /**
     * strings needs at least three numeric entries, mapped to the axes as (-s1, -s0, s2). A slerp
     * of 0 keeps rotate, and 1 gives the full rotation from the reading to up.
     */
    public static Quaternion accelerationToQuaternion(Vector3 up, Quaternion rotate, String[] strings, float slerp) {
        Vector3 vectors = new Vector3(-Float.parseFloat(strings[1]), -Float.parseFloat(strings[0]), Float.parseFloat(strings[2]));
        vectors.normalize();
        Quaternion quaternion1 = Quaternion.createFromRotationBetween(vectors, up);
        rotate = Quaternion.slerpAndCreate(rotate, quaternion1, slerp);
        return rotate;
    }

    /**
     * Differs from accelerationToQuaternion only in the axis mapping, which here is (-s0, s1,
     * -s2).
     */
    public static Quaternion accelerationToQuaternionC(Vector3 up, Quaternion rotate, String[] strings, float slerp) {
        Vector3 vectors = new Vector3(-Float.parseFloat(strings[0]), Float.parseFloat(strings[1]), -Float.parseFloat(strings[2]));
        vectors.normalize();
        Quaternion quaternion1 = Quaternion.createFromRotationBetween(vectors, up);
        rotate = Quaternion.slerpAndCreate(rotate, quaternion1, slerp);
        return rotate;
    }
}
