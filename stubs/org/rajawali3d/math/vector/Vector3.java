// Stand-in for the Rajawali 3D engine fork's Vector3 (org.rajawali3d.math.vector). Real math.
package org.rajawali3d.math.vector;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

public class Vector3 implements Cloneable {

    public enum Axis {
        X, Y, Z
    }

    public static final Vector3 X = new Vector3(1, 0, 0);
    public static final Vector3 Y = new Vector3(0, 1, 0);
    public static final Vector3 Z = new Vector3(0, 0, 1);

    public double x;
    public double y;
    public double z;

    public Vector3() {
    }

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(Vector3 other) {
        this(other.x, other.y, other.z);
    }

    public static Vector3 getAxisVector(Axis axis) {
        switch (axis) {
            case X:
                return new Vector3(1, 0, 0);
            case Y:
                return new Vector3(0, 1, 0);
            default:
                return new Vector3(0, 0, 1);
        }
    }

    public Vector3 setAll(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vector3 setAll(Vector3 other) {
        return setAll(other.x, other.y, other.z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vector3 add(Vector3 v) {
        return setAll(x + v.x, y + v.y, z + v.z);
    }

    public Vector3 subtract(Vector3 v) {
        return setAll(x - v.x, y - v.y, z - v.z);
    }

    public Vector3 multiply(double s) {
        return setAll(x * s, y * s, z * s);
    }

    /**
     * This stub divides the result by w; Rajawali's multiply(Matrix4) leaves out that divide,
     * which its project method does.
     */
    public Vector3 multiply(Matrix4 m) {
        double[] r = m.getDoubleValues();
        double w = r[3] * x + r[7] * y + r[11] * z + r[15];
        double nx = (r[0] * x + r[4] * y + r[8] * z + r[12]) / w;
        double ny = (r[1] * x + r[5] * y + r[9] * z + r[13]) / w;
        double nz = (r[2] * x + r[6] * y + r[10] * z + r[14]) / w;
        return setAll(nx, ny, nz);
    }

    public static Vector3 addAndCreate(Vector3 a, Vector3 b) {
        return new Vector3(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public static Vector3 subtractAndCreate(Vector3 a, Vector3 b) {
        return new Vector3(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /** Scales to unit length and returns the length it had. */
    public double normalize() {
        double len = length();
        if (len != 0 && len != 1) {
            x /= len;
            y /= len;
            z /= len;
        }
        return len;
    }

    public double dot(Vector3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public Vector3 cross(Vector3 v) {
        return setAll(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    public static Vector3 crossAndCreate(Vector3 a, Vector3 b) {
        return new Vector3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    @Override
    public Vector3 clone() {
        return new Vector3(x, y, z);
    }

    @Override
    public String toString() {
        return "Vector3 <" + x + ", " + y + ", " + z + ">";
    }
}
