package com.melsatra.insta360.arutils.math;

/**
 * A rotation quaternion in the order x, y, z, w, the order the gyro stabilizer writes its
 * quaternions in.
 */
public final class Quaternion2 {
    public float x;
    public float y;
    public float z;
    public float w;

    public Quaternion2(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * Returns this x q (q rotates first) as a new quaternion.
     */
    public Quaternion2 multiply(Quaternion2 q) {
        return new Quaternion2(
                w * q.x + x * q.w + y * q.z - z * q.y,
                w * q.y - x * q.z + y * q.w + z * q.x,
                w * q.z + x * q.y - y * q.x + z * q.w,
                w * q.w - x * q.x - y * q.y - z * q.z);
    }

    /**
     * Scales this quaternion to unit length and returns it.
     */
    public Quaternion2 normalize() {
        float n = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        if (n > 0) {
            x /= n;
            y /= n;
            z /= n;
            w /= n;
        }
        return this;
    }

    /**
     * Writes the 3x3 rotation matrix into out[9], column by column when colMajor is set, else row
     * by row.
     */
    public float[] get(float[] out, boolean colMajor) {
        float[] r = {
                1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
                2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
                2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y)};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                out[colMajor ? j * 3 + i : i * 3 + j] = r[i * 3 + j];
            }
        }
        return out;
    }
}
