// Stand-in for the Cardboard sensor math's So3Util (com.google.vrtoolkit.cardboard.sensors.internal):
// conversions between rotation vectors and rotation matrices. Real math.
package com.google.vrtoolkit.cardboard.sensors.internal;

public class So3Util {

    /** The rotation by |mu| radians about mu (the exponential map, Rodrigues' formula). */
    public static void sO3FromMu(Vector3d mu, Matrix3x3d result) {
        double angle = Math.sqrt(mu.x * mu.x + mu.y * mu.y + mu.z * mu.z);
        if (angle < 1e-12) {
            result.setIdentity();
            return;
        }
        rotation(mu.x / angle, mu.y / angle, mu.z / angle, angle, result);
    }

    /** The smallest rotation that turns the direction of a onto the direction of b. */
    public static void sO3FromTwoVec(Vector3d a, Vector3d b, Matrix3x3d result) {
        double la = Math.sqrt(a.x * a.x + a.y * a.y + a.z * a.z);
        double lb = Math.sqrt(b.x * b.x + b.y * b.y + b.z * b.z);
        if (la == 0 || lb == 0) {
            result.setIdentity();
            return;
        }
        double cx = a.y * b.z - a.z * b.y;
        double cy = a.z * b.x - a.x * b.z;
        double cz = a.x * b.y - a.y * b.x;
        double sin = Math.sqrt(cx * cx + cy * cy + cz * cz) / (la * lb);
        double cos = (a.x * b.x + a.y * b.y + a.z * b.z) / (la * lb);
        double angle = Math.atan2(sin, cos);
        if (sin < 1e-12) {
            if (cos > 0) {
                result.setIdentity();
                return;
            }
            // Opposite directions: half a turn about any axis at right angles to a.
            double px = Math.abs(a.x) < Math.abs(a.y) ? 1 : 0;
            double py = 1 - px;
            cx = a.y * 0 - a.z * py;
            cy = a.z * px - a.x * 0;
            cz = a.x * py - a.y * px;
        }
        double lc = Math.sqrt(cx * cx + cy * cy + cz * cz);
        rotation(cx / lc, cy / lc, cz / lc, angle, result);
    }

    /** The rotation vector of a rotation matrix (the logarithm map): axis times angle. */
    public static void muFromSO3(Matrix3x3d so3, Vector3d result) {
        double cos = (so3.get(0, 0) + so3.get(1, 1) + so3.get(2, 2) - 1) / 2;
        cos = Math.max(-1, Math.min(1, cos));
        double angle = Math.acos(cos);
        // The skew part: 2 sin(angle) times the unit axis.
        double sx = so3.get(2, 1) - so3.get(1, 2);
        double sy = so3.get(0, 2) - so3.get(2, 0);
        double sz = so3.get(1, 0) - so3.get(0, 1);
        double sin = Math.sin(angle);
        if (angle < 1e-9) {
            result.set(sx / 2, sy / 2, sz / 2);
        } else if (Math.PI - angle > 1e-6) {
            double k = angle / (2 * sin);
            result.set(sx * k, sy * k, sz * k);
        } else {
            // Near half a turn: the axis from the diagonal, R = 2 n n^T - I, signed by the skew part.
            double nx = Math.sqrt(Math.max(0, (so3.get(0, 0) + 1) / 2));
            double ny = Math.sqrt(Math.max(0, (so3.get(1, 1) + 1) / 2));
            double nz = Math.sqrt(Math.max(0, (so3.get(2, 2) + 1) / 2));
            if (nx >= ny && nx >= nz) {
                ny = Math.copySign(ny, so3.get(0, 1));
                nz = Math.copySign(nz, so3.get(0, 2));
            } else if (ny >= nz) {
                nx = Math.copySign(nx, so3.get(0, 1));
                nz = Math.copySign(nz, so3.get(1, 2));
            } else {
                nx = Math.copySign(nx, so3.get(0, 2));
                ny = Math.copySign(ny, so3.get(1, 2));
            }
            // The skew part, though small here, still tells the axis from its opposite.
            double sign = nx * sx + ny * sy + nz * sz < 0 ? -1 : 1;
            result.set(sign * nx * angle, sign * ny * angle, sign * nz * angle);
        }
    }

    // The rotation by angle radians about the unit axis (x, y, z).
    private static void rotation(double x, double y, double z, double angle, Matrix3x3d result) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double t = 1 - c;
        Vector3d col = new Vector3d();
        col.set(t * x * x + c, t * x * y + s * z, t * x * z - s * y);
        result.setColumn(0, col);
        col.set(t * x * y - s * z, t * y * y + c, t * y * z + s * x);
        result.setColumn(1, col);
        col.set(t * x * z + s * y, t * y * z - s * x, t * z * z + c);
        result.setColumn(2, col);
    }
}
