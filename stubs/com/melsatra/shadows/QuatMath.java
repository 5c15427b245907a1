// Stand-in helper for the native gyro algorithms (libgyrostabilizer): quaternion math, x y z w.
package com.melsatra.shadows;

final class QuatMath {
    private QuatMath() {
    }

    static double[] identity() {
        return new double[]{0, 0, 0, 1};
    }

    /** a x b: b rotates first. */
    static double[] mul(double[] a, double[] b) {
        return new double[]{
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
    }

    static double[] conj(double[] q) {
        return new double[]{-q[0], -q[1], -q[2], q[3]};
    }

    static double[] normalize(double[] q) {
        double n = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        return n == 0 ? identity() : new double[]{q[0] / n, q[1] / n, q[2] / n, q[3] / n};
    }

    /** The shortest turn from the acceleration a to +z; upside down, a half turn about x. */
    static double[] fromGravity(double[] a) {
        double n = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        return a[0] == 0 && a[1] == 0 && a[2] < 0 ? new double[]{1, 0, 0, 0} : normalize(new double[]{a[1], -a[0], 0, n + a[2]});
    }

    /** The rotation by the angle |w| * dt about the axis of the rate w (rad/s). */
    static double[] fromRate(double[] w, double dt) {
        double n = Math.sqrt(w[0] * w[0] + w[1] * w[1] + w[2] * w[2]);
        if (n * dt == 0) {
            return identity();
        }
        double s = Math.sin(n * dt / 2) / n;
        return new double[]{w[0] * s, w[1] * s, w[2] * s, Math.cos(n * dt / 2)};
    }

    static double[] slerp(double[] a, double[] b, double t) {
        double dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
        double sign = dot < 0 ? -1 : 1;
        dot = Math.abs(dot);
        double wa = 1 - t;
        double wb = t;
        if (dot < 0.9995) {
            double th = Math.acos(dot);
            wa = Math.sin((1 - t) * th) / Math.sin(th);
            wb = Math.sin(t * th) / Math.sin(th);
        }
        double[] r = new double[4];
        for (int i = 0; i < 4; i++) {
            r[i] = wa * a[i] + wb * sign * b[i];
        }
        return normalize(r);
    }

    /**
     * The 3x3 rotation matrix, column-major, as the gyro library lays its matrices out: the layout
     * that MatrixUtil.matrix3x3To4x4 hands on to the column-major Matrix4.
     */
    static void toMatrix(double[] q, double[] m) {
        double x = q[0], y = q[1], z = q[2], w = q[3];
        m[0] = 1 - 2 * (y * y + z * z);
        m[3] = 2 * (x * y - z * w);
        m[6] = 2 * (x * z + y * w);
        m[1] = 2 * (x * y + z * w);
        m[4] = 1 - 2 * (x * x + z * z);
        m[7] = 2 * (y * z - x * w);
        m[2] = 2 * (x * z - y * w);
        m[5] = 2 * (y * z + x * w);
        m[8] = 1 - 2 * (x * x + y * y);
    }

    /** From a column-major 3x3 rotation matrix (see toMatrix). */
    static double[] fromMatrix(double[] c) {
        double[] m = {c[0], c[3], c[6], c[1], c[4], c[7], c[2], c[5], c[8]};
        double tr = m[0] + m[4] + m[8];
        double[] q;
        if (tr > 0) {
            double s = Math.sqrt(tr + 1) * 2;
            q = new double[]{(m[7] - m[5]) / s, (m[2] - m[6]) / s, (m[3] - m[1]) / s, s / 4};
        } else if (m[0] > m[4] && m[0] > m[8]) {
            double s = Math.sqrt(1 + m[0] - m[4] - m[8]) * 2;
            q = new double[]{s / 4, (m[1] + m[3]) / s, (m[2] + m[6]) / s, (m[7] - m[5]) / s};
        } else if (m[4] > m[8]) {
            double s = Math.sqrt(1 + m[4] - m[0] - m[8]) * 2;
            q = new double[]{(m[1] + m[3]) / s, s / 4, (m[5] + m[7]) / s, (m[2] - m[6]) / s};
        } else {
            double s = Math.sqrt(1 + m[8] - m[0] - m[4]) * 2;
            q = new double[]{(m[2] + m[6]) / s, (m[5] + m[7]) / s, s / 4, (m[3] - m[1]) / s};
        }
        return normalize(q);
    }
}
