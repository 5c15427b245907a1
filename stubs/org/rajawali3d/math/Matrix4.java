// Stand-in for the Rajawali 3D engine fork's Matrix4 (org.rajawali3d.math). Real math.
// Sixteen doubles in column-major order, as OpenGL reads them: m[col * 4 + row].
// rotate(axis, angle) turns vectors the textbook way, while setAll(Quaternion) writes the transposed
// layout: this is inferred from the first commit's own classes (FishEyeSphere4's setMVPRotate(Y 180),
// FishEyeSphereGeometry, FishEyeSphere6's enableMiddle and the VR180 models bring their lens ahead,
// unmirrored, only so), as the fork itself is not at hand.
package org.rajawali3d.math;

import org.rajawali3d.math.vector.Vector3;

public class Matrix4 implements Cloneable {

    private final double[] m = new double[16];

    public Matrix4() {
        identity();
    }

    public Matrix4(Matrix4 other) {
        setAll(other);
    }

    public Matrix4(float[] values) {
        setAll(values);
    }

    public Matrix4(double[] values) {
        setAll(values);
    }

    public Matrix4(Quaternion q) {
        setAll(q);
    }

    public Matrix4 identity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1 : 0;
        }
        return this;
    }

    public Matrix4 zero() {
        for (int i = 0; i < 16; i++) {
            m[i] = 0;
        }
        return this;
    }

    public Matrix4 setAll(Matrix4 other) {
        System.arraycopy(other.m, 0, m, 0, 16);
        return this;
    }

    public Matrix4 setAll(float[] values) {
        for (int i = 0; i < 16; i++) {
            m[i] = values[i];
        }
        return this;
    }

    public Matrix4 setAll(double[] values) {
        System.arraycopy(values, 0, m, 0, 16);
        return this;
    }

    /**
     * Sets this to the unit quaternion's rotation in the engine's layout: the transpose of the
     * textbook matrix, so rotateVector turns a vector the inverse way of q.multiply(Vector3).
     */
    public Matrix4 setAll(Quaternion q) {
        double w = q.w, x = q.x, y = q.y, z = q.z;
        identity();
        m[0] = 1 - 2 * (y * y + z * z);
        m[1] = 2 * (x * y - w * z);
        m[2] = 2 * (x * z + w * y);
        m[4] = 2 * (x * y + w * z);
        m[5] = 1 - 2 * (x * x + z * z);
        m[6] = 2 * (y * z - w * x);
        m[8] = 2 * (x * z - w * y);
        m[9] = 2 * (y * z + w * x);
        m[10] = 1 - 2 * (x * x + y * y);
        return this;
    }

    public double get(int row, int col) {
        return m[col * 4 + row];
    }

    /** this = this * other */
    public Matrix4 multiply(Matrix4 other) {
        double[] r = product(m, other.m);
        System.arraycopy(r, 0, m, 0, 16);
        return this;
    }

    /** this = other * this */
    public Matrix4 leftMultiply(Matrix4 other) {
        double[] r = product(other.m, m);
        System.arraycopy(r, 0, m, 0, 16);
        return this;
    }

    private static double[] product(double[] a, double[] b) {
        double[] r = new double[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                double s = 0;
                for (int k = 0; k < 4; k++) {
                    s += a[k * 4 + row] * b[col * 4 + k];
                }
                r[col * 4 + row] = s;
            }
        }
        return r;
    }

    /** Element-wise product, in place. */
    public Matrix4 dotMultiply(Matrix4 other) {
        for (int i = 0; i < 16; i++) {
            m[i] *= other.m[i];
        }
        return this;
    }

    /**
     * Post-multiplies by the textbook matrix of angle degrees about axis, so rotateVector turns a
     * vector the way q.multiply(Vector3) does (the transpose of setAll(Quaternion)'s layout).
     */
    public Matrix4 rotate(Vector3 axis, double angle) {
        return multiply(new Matrix4(new Quaternion().fromAngleAxis(axis, -angle)));
    }

    public Matrix4 rotate(Vector3.Axis axis, double angle) {
        return rotate(Vector3.getAxisVector(axis), angle);
    }

    public Matrix4 rotate(Quaternion q) {
        return multiply(new Matrix4(q));
    }

    /** Applies the upper 3x3 part to vec, in place. */
    public void rotateVector(Vector3 vec) {
        double x = m[0] * vec.x + m[4] * vec.y + m[8] * vec.z;
        double y = m[1] * vec.x + m[5] * vec.y + m[9] * vec.z;
        double z = m[2] * vec.x + m[6] * vec.y + m[10] * vec.z;
        vec.setAll(x, y, z);
    }

    public Matrix4 transpose() {
        for (int r = 0; r < 4; r++) {
            for (int c = r + 1; c < 4; c++) {
                double t = m[c * 4 + r];
                m[c * 4 + r] = m[r * 4 + c];
                m[r * 4 + c] = t;
            }
        }
        return this;
    }

    /** Inverts in place; a singular matrix throws IllegalStateException. */
    public Matrix4 inverse() {
        double[] inv = cofactors();
        double det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12];
        if (det == 0) {
            throw new IllegalStateException("Matrix is singular and cannot be inverted.");
        }
        for (int i = 0; i < 16; i++) {
            m[i] = inv[i] / det;
        }
        return this;
    }

    // The adjugate (transposed cofactor matrix), by expansion over 2x2 minors.
    private double[] cofactors() {
        double[] a = m;
        double[] inv = new double[16];
        inv[0] = a[5] * a[10] * a[15] - a[5] * a[11] * a[14] - a[9] * a[6] * a[15]
                + a[9] * a[7] * a[14] + a[13] * a[6] * a[11] - a[13] * a[7] * a[10];
        inv[4] = -a[4] * a[10] * a[15] + a[4] * a[11] * a[14] + a[8] * a[6] * a[15]
                - a[8] * a[7] * a[14] - a[12] * a[6] * a[11] + a[12] * a[7] * a[10];
        inv[8] = a[4] * a[9] * a[15] - a[4] * a[11] * a[13] - a[8] * a[5] * a[15]
                + a[8] * a[7] * a[13] + a[12] * a[5] * a[11] - a[12] * a[7] * a[9];
        inv[12] = -a[4] * a[9] * a[14] + a[4] * a[10] * a[13] + a[8] * a[5] * a[14]
                - a[8] * a[6] * a[13] - a[12] * a[5] * a[10] + a[12] * a[6] * a[9];
        inv[1] = -a[1] * a[10] * a[15] + a[1] * a[11] * a[14] + a[9] * a[2] * a[15]
                - a[9] * a[3] * a[14] - a[13] * a[2] * a[11] + a[13] * a[3] * a[10];
        inv[5] = a[0] * a[10] * a[15] - a[0] * a[11] * a[14] - a[8] * a[2] * a[15]
                + a[8] * a[3] * a[14] + a[12] * a[2] * a[11] - a[12] * a[3] * a[10];
        inv[9] = -a[0] * a[9] * a[15] + a[0] * a[11] * a[13] + a[8] * a[1] * a[15]
                - a[8] * a[3] * a[13] - a[12] * a[1] * a[11] + a[12] * a[3] * a[9];
        inv[13] = a[0] * a[9] * a[14] - a[0] * a[10] * a[13] - a[8] * a[1] * a[14]
                + a[8] * a[2] * a[13] + a[12] * a[1] * a[10] - a[12] * a[2] * a[9];
        inv[2] = a[1] * a[6] * a[15] - a[1] * a[7] * a[14] - a[5] * a[2] * a[15]
                + a[5] * a[3] * a[14] + a[13] * a[2] * a[7] - a[13] * a[3] * a[6];
        inv[6] = -a[0] * a[6] * a[15] + a[0] * a[7] * a[14] + a[4] * a[2] * a[15]
                - a[4] * a[3] * a[14] - a[12] * a[2] * a[7] + a[12] * a[3] * a[6];
        inv[10] = a[0] * a[5] * a[15] - a[0] * a[7] * a[13] - a[4] * a[1] * a[15]
                + a[4] * a[3] * a[13] + a[12] * a[1] * a[7] - a[12] * a[3] * a[5];
        inv[14] = -a[0] * a[5] * a[14] + a[0] * a[6] * a[13] + a[4] * a[1] * a[14]
                - a[4] * a[2] * a[13] - a[12] * a[1] * a[6] + a[12] * a[2] * a[5];
        inv[3] = -a[1] * a[6] * a[11] + a[1] * a[7] * a[10] + a[5] * a[2] * a[11]
                - a[5] * a[3] * a[10] - a[9] * a[2] * a[7] + a[9] * a[3] * a[6];
        inv[7] = a[0] * a[6] * a[11] - a[0] * a[7] * a[10] - a[4] * a[2] * a[11]
                + a[4] * a[3] * a[10] + a[8] * a[2] * a[7] - a[8] * a[3] * a[6];
        inv[11] = -a[0] * a[5] * a[11] + a[0] * a[7] * a[9] + a[4] * a[1] * a[11]
                - a[4] * a[3] * a[9] - a[8] * a[1] * a[7] + a[8] * a[3] * a[5];
        inv[15] = a[0] * a[5] * a[10] - a[0] * a[6] * a[9] - a[4] * a[1] * a[10]
                + a[4] * a[2] * a[9] + a[8] * a[1] * a[6] - a[8] * a[2] * a[5];
        return inv;
    }

    /** A perspective projection; fov is the vertical field of view in degrees. */
    public Matrix4 setToPerspective(double near, double far, double fov, double aspect) {
        double f = 1.0 / Math.tan(Math.toRadians(fov) / 2.0);
        zero();
        m[0] = f / aspect;
        m[5] = f;
        m[10] = (far + near) / (near - far);
        m[11] = -1;
        m[14] = 2 * far * near / (near - far);
        return this;
    }

    public Matrix4 setToOrthographic(double left, double right, double bottom, double top, double near, double far) {
        identity();
        m[0] = 2 / (right - left);
        m[5] = 2 / (top - bottom);
        m[10] = -2 / (far - near);
        m[12] = -(right + left) / (right - left);
        m[13] = -(top + bottom) / (top - bottom);
        m[14] = -(far + near) / (far - near);
        return this;
    }

    /** A model matrix as the engine makes it: translation * scale * rotation. */
    public Matrix4 setAll(Vector3 position, Vector3 scale, Quaternion orientation) {
        setAll(orientation);
        for (int i = 0; i < 3; i++) {
            m[i * 4] *= scale.x;
            m[i * 4 + 1] *= scale.y;
            m[i * 4 + 2] *= scale.z;
        }
        m[12] = position.x;
        m[13] = position.y;
        m[14] = position.z;
        return this;
    }

    public double[] getDoubleValues() {
        return m;
    }

    public float[] getFloatValues() {
        float[] f = new float[16];
        toFloatArray(f);
        return f;
    }

    public void toFloatArray(float[] floatArray) {
        for (int i = 0; i < 16; i++) {
            floatArray[i] = (float) m[i];
        }
    }

    @Override
    public Matrix4 clone() {
        return new Matrix4(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Matrix4[");
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                sb.append(m[c * 4 + r]).append(c < 3 ? ", " : (r < 3 ? "; " : "]"));
            }
        }
        return sb.toString();
    }
}
