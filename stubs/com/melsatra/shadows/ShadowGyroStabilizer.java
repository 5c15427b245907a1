// Stand-in for the native gyro stabilizer (libgyrostabilizer) behind
// com.melsatra.algorithm.GyroStabilizer: a Robolectric shadow of its native methods.
package com.melsatra.shadows;

import com.melsatra.algorithm.GyroStabilizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the starting orientation from the first sample's acceleration (gravity: a level camera at
 * rest reads it on +z), integrates the rotation rates it is fed (rad/s, timestamps in seconds)
 * from there, and answers each query with the orientation at that time, interpolated between
 * samples. Every caller passes the acceleration first and the rotation rate second. The backward
 * pass, cache size, filter window and block end keep Robolectric's default (nothing done, status 0).
 */
@Implements(GyroStabilizer.class)
public class ShadowGyroStabilizer {
    private final List<double[]> track = new ArrayList<>(); // {t, x, y, z, w}
    private double[] orientation = QuatMath.identity();

    private int input(double[] accel, double[] gyro, double timestamp) {
        if (track.isEmpty()) {
            orientation = QuatMath.fromGravity(accel);
        } else {
            double dt = timestamp - track.get(track.size() - 1)[0];
            if (dt <= 0) {
                return 0;
            }
            orientation = QuatMath.normalize(QuatMath.mul(orientation, QuatMath.fromRate(gyro, dt)));
        }
        track.add(new double[]{timestamp, orientation[0], orientation[1], orientation[2], orientation[3]});
        return 0;
    }

    private static double[] toDouble(float[] v) {
        return new double[]{v[0], v[1], v[2]};
    }

    /** The orientation at the time, or the latest for a negative time; null before any sample. */
    private double[] at(double timestamp) {
        if (track.isEmpty()) {
            return null;
        }
        int n = track.size();
        if (timestamp < 0 || timestamp >= track.get(n - 1)[0]) {
            return q(track.get(n - 1));
        }
        if (timestamp <= track.get(0)[0]) {
            return q(track.get(0));
        }
        int lo = 0;
        int hi = n - 1;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (track.get(mid)[0] <= timestamp) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        double[] a = track.get(lo);
        double[] b = track.get(hi);
        return QuatMath.slerp(q(a), q(b), (timestamp - a[0]) / (b[0] - a[0]));
    }

    private static double[] q(double[] sample) {
        return new double[]{sample[1], sample[2], sample[3], sample[4]};
    }

    @Implementation
    protected int nativeInputGyroData(float[] accel, float[] gyro, double timestamp) {
        return input(toDouble(accel), toDouble(gyro), timestamp);
    }

    @Implementation
    protected int nativeInputGyroDataDouble(double[] accel, double[] gyro, double timestamp) {
        return input(accel, gyro, timestamp);
    }

    @Implementation
    protected int nativeInputGyroDataDoubleBlock(double[] accel, double[] gyro, double timestamp, boolean end) {
        return input(accel, gyro, timestamp);
    }

    @Implementation
    protected int nativeInputGyroDataBatch(GyroStabilizer.GyroData[] data, boolean isLast) {
        for (GyroStabilizer.GyroData d : data) {
            if (d != null) {
                input(d.getAccel(), d.getGyro(), d.getTimestamp());
            }
        }
        return 0;
    }

    @Implementation
    protected int nativeGetSmoothedMatrix(double[] matrix, double timestamp) {
        double[] q = at(timestamp);
        QuatMath.toMatrix(q == null ? QuatMath.identity() : q, matrix);
        return q == null ? -1 : 0;
    }

    @Implementation
    protected int nativeGetPredictedMatrix(double[] matrix, double timestamp) {
        return nativeGetSmoothedMatrix(matrix, timestamp);
    }

    @Implementation
    protected int nativeGetSmoothedQuaternion(double[] quaternion, double timestamp) {
        double[] q = at(timestamp);
        System.arraycopy(q == null ? QuatMath.identity() : q, 0, quaternion, 0, 4);
        return q == null ? -1 : 0;
    }
}
