// Stand-in for the Rajawali 3D engine fork's Vector2 (org.rajawali3d.math.vector).
package org.rajawali3d.math.vector;

public class Vector2 {
    private double mX;
    private double mY;

    public Vector2() {
    }

    public Vector2(double x, double y) {
        mX = x;
        mY = y;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }

    @Override
    public String toString() {
        return "Vector2 <" + mX + ", " + mY + ">";
    }
}
