package com.melsatra.insta360.arutils.math;

/**
 * A 3x3 float matrix, stored row by row.
 */
public final class Matrix3f {
    private final float[] m = new float[9];

    /**
     * The nine values row by row: mRC is row R, column C.
     */
    public Matrix3f(float m00, float m01, float m02,
                    float m10, float m11, float m12,
                    float m20, float m21, float m22) {
        m[0] = m00; m[1] = m01; m[2] = m02;
        m[3] = m10; m[4] = m11; m[5] = m12;
        m[6] = m20; m[7] = m21; m[8] = m22;
    }

    public static Matrix3f fromColoumMajorDoubleArray(double[] v) {
        return new Matrix3f((float) v[0], (float) v[3], (float) v[6],
                (float) v[1], (float) v[4], (float) v[7],
                (float) v[2], (float) v[5], (float) v[8]);
    }

    public static Matrix3f fromColoumMajorFloatArray(float[] v) {
        return new Matrix3f(v[0], v[3], v[6], v[1], v[4], v[7], v[2], v[5], v[8]);
    }

    /**
     * Returns this x other as a new matrix.
     */
    public Matrix3f mult(Matrix3f other) {
        float[] r = new float[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i * 3 + j] = m[i * 3] * other.m[j] + m[i * 3 + 1] * other.m[3 + j] + m[i * 3 + 2] * other.m[6 + j];
            }
        }
        return new Matrix3f(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8]);
    }

    /**
     * Writes the nine values into out, column by column when colMajor is set, else row by row.
     */
    public float[] fillFloatArray(float[] out, boolean colMajor) {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                out[colMajor ? j * 3 + i : i * 3 + j] = m[i * 3 + j];
            }
        }
        return out;
    }
}
