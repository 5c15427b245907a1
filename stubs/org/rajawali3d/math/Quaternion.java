// Stand-in for the Rajawali 3D engine fork's Quaternion (org.rajawali3d.math). Real math.
// Unit quaternions rotate vectors as v' = q v q* (multiply(Vector3)); like the engine,
// toRotationMatrix writes the transpose of the textbook matrix, while fromMatrix reads the matrix's
// rows as written (the textbook reading, as the 1.0.x engine does), so
// fromMatrix(q.toRotationMatrix()) gives q's inverse. Angles
// given to the from* methods are in degrees; getYaw, getPitch and getRoll return radians. Euler
// order: yaw about Y, then pitch about X, then roll about Z (q = qYaw * qPitch * qRoll).
package org.rajawali3d.math;

import org.rajawali3d.math.vector.Vector3;

public class Quaternion implements Cloneable {

    public double w;
    public double x;
    public double y;
    public double z;

    public Quaternion() {
        identity();
    }

    public Quaternion(double w, double x, double y, double z) {
        setAll(w, x, y, z);
    }

    public Quaternion(Quaternion other) {
        setAll(other);
    }

    public Quaternion setAll(double w, double x, double y, double z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Quaternion setAll(Quaternion other) {
        return setAll(other.w, other.x, other.y, other.z);
    }

    public Quaternion identity() {
        return setAll(1, 0, 0, 0);
    }

    public double length() {
        return Math.sqrt(w * w + x * x + y * y + z * z);
    }

    public double normalize() {
        double len = length();
        if (len != 0 && Math.abs(len - 1) > 1e-15) {
            w /= len;
            x /= len;
            y /= len;
            z /= len;
        }
        return len;
    }

    public double dot(Quaternion q) {
        return w * q.w + x * q.x + y * q.y + z * q.z;
    }

    public Quaternion conjugate() {
        return setAll(w, -x, -y, -z);
    }

    /** Inverts in place. */
    public Quaternion inverse() {
        double n = w * w + x * x + y * y + z * z;
        return setAll(w / n, -x / n, -y / n, -z / n);
    }

    /** this = this * q */
    public Quaternion multiply(Quaternion q) {
        return setAll(product(this, q));
    }

    /** this = q * this */
    public Quaternion multiplyLeft(Quaternion q) {
        return setAll(product(q, this));
    }

    private static Quaternion product(Quaternion a, Quaternion b) {
        return new Quaternion(
                a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z,
                a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y,
                a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x,
                a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w);
    }

    /** Rotates v by this quaternion, returning a new vector. */
    public Vector3 multiply(Vector3 v) {
        Quaternion p = product(product(this, new Quaternion(0, v.x, v.y, v.z)), clone().conjugate());
        return new Vector3(p.x, p.y, p.z);
    }

    public Quaternion fromAngleAxis(Vector3 axis, double angle) {
        Vector3 a = axis.clone();
        a.normalize();
        double half = Math.toRadians(angle) / 2;
        double s = Math.sin(half);
        return setAll(Math.cos(half), a.x * s, a.y * s, a.z * s);
    }

    public Quaternion fromAngleAxis(Vector3.Axis axis, double angle) {
        return fromAngleAxis(Vector3.getAxisVector(axis), angle);
    }

    /** yaw about Y, pitch about X, roll about Z, in degrees. */
    public Quaternion fromEuler(double yaw, double pitch, double roll) {
        Quaternion qYaw = new Quaternion().fromAngleAxis(Vector3.Axis.Y, yaw);
        Quaternion qPitch = new Quaternion().fromAngleAxis(Vector3.Axis.X, pitch);
        Quaternion qRoll = new Quaternion().fromAngleAxis(Vector3.Axis.Z, roll);
        return setAll(qYaw.multiply(qPitch).multiply(qRoll));
    }

    /** Rotation about Y, in radians. */
    public double getYaw() {
        return Math.atan2(2 * (x * z + w * y), 1 - 2 * (x * x + y * y));
    }

    /** Rotation about X, in radians. */
    public double getPitch() {
        double s = 2 * (w * x - y * z);
        return Math.asin(Math.max(-1, Math.min(1, s)));
    }

    /** Rotation about Z, in radians. */
    public double getRoll() {
        return Math.atan2(2 * (x * y + w * z), 1 - 2 * (x * x + z * z));
    }

    /** Sets this to the rotation held in the upper 3x3 part, its rows read as written (textbook). */
    public Quaternion fromMatrix(Matrix4 matrix) {
        double m00 = matrix.get(0, 0), m01 = matrix.get(0, 1), m02 = matrix.get(0, 2);
        double m10 = matrix.get(1, 0), m11 = matrix.get(1, 1), m12 = matrix.get(1, 2);
        double m20 = matrix.get(2, 0), m21 = matrix.get(2, 1), m22 = matrix.get(2, 2);
        double trace = m00 + m11 + m22;
        if (trace > 0) {
            double s = 2 * Math.sqrt(trace + 1);
            setAll(s / 4, (m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s);
        } else if (m00 > m11 && m00 > m22) {
            double s = 2 * Math.sqrt(1 + m00 - m11 - m22);
            setAll((m21 - m12) / s, s / 4, (m01 + m10) / s, (m02 + m20) / s);
        } else if (m11 > m22) {
            double s = 2 * Math.sqrt(1 + m11 - m00 - m22);
            setAll((m02 - m20) / s, (m01 + m10) / s, s / 4, (m12 + m21) / s);
        } else {
            double s = 2 * Math.sqrt(1 + m22 - m00 - m11);
            setAll((m10 - m01) / s, (m02 + m20) / s, (m12 + m21) / s, s / 4);
        }
        normalize();
        return this;
    }

    public Matrix4 toRotationMatrix() {
        return new Matrix4(this);
    }

    public Matrix4 toRotationMatrix(Matrix4 matrix) {
        return matrix.setAll(this);
    }

    /** Sets this to the shortest rotation taking the direction u to the direction v. */
    public Quaternion fromRotationBetween(Vector3 u, Vector3 v) {
        Vector3 a = u.clone();
        Vector3 b = v.clone();
        a.normalize();
        b.normalize();
        double d = a.dot(b);
        if (d >= 1 - 1e-12) {
            return identity();
        }
        if (d <= -1 + 1e-12) {
            Vector3 axis = Vector3.crossAndCreate(new Vector3(1, 0, 0), a);
            if (axis.length() < 1e-6) {
                axis = Vector3.crossAndCreate(new Vector3(0, 1, 0), a);
            }
            return fromAngleAxis(axis, 180);
        }
        Vector3 c = Vector3.crossAndCreate(a, b);
        setAll(1 + d, c.x, c.y, c.z);
        normalize();
        return this;
    }

    public static Quaternion createFromRotationBetween(Vector3 u, Vector3 v) {
        return new Quaternion().fromRotationBetween(u, v);
    }

    /** Spherical interpolation from this (t = 0) to end (t = 1), along the shorter arc. */
    public Quaternion slerp(Quaternion end, double t) {
        Quaternion e = end.clone();
        double d = dot(e);
        if (d < 0) {
            d = -d;
            e.setAll(-e.w, -e.x, -e.y, -e.z);
        }
        double s0;
        double s1;
        if (d > 1 - 1e-9) {
            s0 = 1 - t;
            s1 = t;
        } else {
            double theta = Math.acos(d);
            double sin = Math.sin(theta);
            s0 = Math.sin((1 - t) * theta) / sin;
            s1 = Math.sin(t * theta) / sin;
        }
        setAll(s0 * w + s1 * e.w, s0 * x + s1 * e.x, s0 * y + s1 * e.y, s0 * z + s1 * e.z);
        normalize();
        return this;
    }

    public Quaternion slerp(Quaternion start, Quaternion end, double t) {
        return setAll(start).slerp(end, t);
    }

    public static Quaternion slerpAndCreate(Quaternion start, Quaternion end, double t) {
        return start.clone().slerp(end, t);
    }

    @Override
    public Quaternion clone() {
        return new Quaternion(w, x, y, z);
    }

    @Override
    public String toString() {
        return "Quaternion <w, x, y, z>: <" + w + ", " + x + ", " + y + ", " + z + ">";
    }
}
