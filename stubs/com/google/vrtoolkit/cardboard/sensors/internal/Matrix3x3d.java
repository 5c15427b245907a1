// Stand-in for the Cardboard sensor math's Matrix3x3d (com.google.vrtoolkit.cardboard.sensors.internal):
// a 3x3 matrix of doubles. Real math; the static products may write into one of their inputs.
package com.google.vrtoolkit.cardboard.sensors.internal;

public class Matrix3x3d {
    // Row-major: m[row * 3 + col].
    private final double[] m = new double[9];

    public Matrix3x3d() {
    }

    public void setZero() {
        for (int i = 0; i < 9; i++) {
            m[i] = 0;
        }
    }

    public void setIdentity() {
        setZero();
        m[0] = m[4] = m[8] = 1;
    }

    /** Sets each diagonal entry to d. */
    public void setSameDiagonal(double d) {
        m[0] = m[4] = m[8] = d;
    }

    public double get(int row, int col) {
        return m[row * 3 + col];
    }

    public void set(Matrix3x3d other) {
        System.arraycopy(other.m, 0, m, 0, 9);
    }

    public void setColumn(int col, Vector3d v) {
        m[col] = v.x;
        m[3 + col] = v.y;
        m[6 + col] = v.z;
    }

    public void scale(double s) {
        for (int i = 0; i < 9; i++) {
            m[i] *= s;
        }
    }

    public void plusEquals(Matrix3x3d b) {
        for (int i = 0; i < 9; i++) {
            m[i] += b.m[i];
        }
    }

    public void minusEquals(Matrix3x3d b) {
        for (int i = 0; i < 9; i++) {
            m[i] -= b.m[i];
        }
    }

    /** result = this transposed; result may be this. */
    public void transpose(Matrix3x3d result) {
        double[] t = new double[9];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                t[c * 3 + r] = m[r * 3 + c];
            }
        }
        System.arraycopy(t, 0, result.m, 0, 9);
    }

    /** result = the inverse of this; false, leaving result as it was, when this is singular. */
    public boolean invert(Matrix3x3d result) {
        double c00 = m[4] * m[8] - m[5] * m[7];
        double c01 = m[5] * m[6] - m[3] * m[8];
        double c02 = m[3] * m[7] - m[4] * m[6];
        double det = m[0] * c00 + m[1] * c01 + m[2] * c02;
        if (det == 0) {
            return false;
        }
        double[] inv = {
                c00, m[2] * m[7] - m[1] * m[8], m[1] * m[5] - m[2] * m[4],
                c01, m[0] * m[8] - m[2] * m[6], m[2] * m[3] - m[0] * m[5],
                c02, m[1] * m[6] - m[0] * m[7], m[0] * m[4] - m[1] * m[3]};
        for (int i = 0; i < 9; i++) {
            result.m[i] = inv[i] / det;
        }
        return true;
    }

    /** result = a + b */
    public static void add(Matrix3x3d a, Matrix3x3d b, Matrix3x3d result) {
        for (int i = 0; i < 9; i++) {
            result.m[i] = a.m[i] + b.m[i];
        }
    }

    /** result = a * b; result may be a or b. */
    public static void mult(Matrix3x3d a, Matrix3x3d b, Matrix3x3d result) {
        double[] p = new double[9];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                p[r * 3 + c] = a.m[r * 3] * b.m[c] + a.m[r * 3 + 1] * b.m[3 + c] + a.m[r * 3 + 2] * b.m[6 + c];
            }
        }
        System.arraycopy(p, 0, result.m, 0, 9);
    }

    /** result = a * v; result may be v. */
    public static void mult(Matrix3x3d a, Vector3d v, Vector3d result) {
        double x = a.m[0] * v.x + a.m[1] * v.y + a.m[2] * v.z;
        double y = a.m[3] * v.x + a.m[4] * v.y + a.m[5] * v.z;
        double z = a.m[6] * v.x + a.m[7] * v.y + a.m[8] * v.z;
        result.set(x, y, z);
    }
}
