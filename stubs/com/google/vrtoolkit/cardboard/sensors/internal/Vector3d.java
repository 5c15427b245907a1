// Stand-in for the Cardboard sensor math's Vector3d (com.google.vrtoolkit.cardboard.sensors.internal):
// a 3-vector of doubles. Real math.
package com.google.vrtoolkit.cardboard.sensors.internal;

public class Vector3d {
    public double x;
    public double y;
    public double z;

    public Vector3d() {
    }

    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setZero() {
        set(0, 0, 0);
    }

    /** Sets component i: 0 is x, 1 is y, 2 is z. */
    public void setComponent(int i, double value) {
        if (i == 0) {
            x = value;
        } else if (i == 1) {
            y = value;
        } else {
            z = value;
        }
    }

    public void scale(double s) {
        x *= s;
        y *= s;
        z *= s;
    }

    /** result = a - b */
    public static void sub(Vector3d a, Vector3d b, Vector3d result) {
        result.set(a.x - b.x, a.y - b.y, a.z - b.z);
    }
}
