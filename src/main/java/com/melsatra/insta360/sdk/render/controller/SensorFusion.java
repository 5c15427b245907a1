/*
 * Fuses gyroscope and accelerometer samples into a 3x3 orientation estimate using an extended
 * Kalman filter on rotation vectors, and reports a coarse device angle in degrees through a
 * callback. Gyroscope samples integrate angular rate into the orientation and grow the covariance.
 * Accelerometer samples compare the rotated reference gravity with the measured acceleration,
 * build a numeric Jacobian, and pull the orientation toward the measurement. The first
 * accelerometer sample after construction or reset instead seeds the orientation directly from
 * gravity. Scratch matrices and vectors are shared fields, which is why the public update methods
 * are synchronized.
 */
package com.melsatra.insta360.sdk.render.controller;

import android.util.Log;

import com.google.vrtoolkit.cardboard.sensors.internal.Matrix3x3d;
import com.google.vrtoolkit.cardboard.sensors.internal.So3Util;
import com.google.vrtoolkit.cardboard.sensors.internal.Vector3d;

public class SensorFusion {

    /**
     * Angles are in degrees in the range 0..359 and are derived from the G vector passed to
     * onAccelerometer; onInitialOrientation can also receive -1 when the device is too flat to
     * tell.
     */
    public interface OrientationCallback {
        public void onInitialOrientation(int angle);

        public void onOrientationUpdate(int angle);
    }

    private OrientationCallback callback;

    private double[] glMatrix;
    /**
     * Timestamps are in nanoseconds, since the interval is scaled by 1e-9 to get seconds. A value
     * of zero marks that no earlier sample exists.
     */
    private long gyroTimestamp, accelTimestamp, lastUpdateTime;
    private int sampleCount;
    /**
     * An exponential average of the gyroscope interval in seconds, used in place of over-long gaps
     * once enough samples have been seen.
     */
    private float averageDt;

    private Matrix3x3d orientation;
    private Matrix3x3d deltaRotation;
    /**
     * The error covariance of the orientation's rotation-vector error. It is propagated on every
     * gyroscope step and shrunk on every accelerometer step.
     */
    private Matrix3x3d covariance;
    private Matrix3x3d processNoise;
    private Matrix3x3d gyroNoise;
    private Matrix3x3d accelNoise;
    private Matrix3x3d innovationCovariance;
    private Matrix3x3d measurementJacobian;
    private Matrix3x3d kalmanGain;

    private Vector3d gravity;
    private Vector3d accel;
    private Vector3d predictedGravity;
    private Vector3d gyroVector;
    /**
     * Despite its name, this holds the Kalman correction (gain times innovation) as a rotation
     * vector, which is then applied to the orientation.
     */
    private Vector3d gravityBias;
    private Vector3d referenceGravity;
    private Vector3d upAxis;

    /**
     * The latest raw angular rate, which predictRotation uses to extrapolate forward without
     * touching the filter state.
     */
    private float[] lastGyro;

    private boolean initialized;
    private boolean stable;

    public SensorFusion() {
        glMatrix = new double[16];
        orientation = new Matrix3x3d();
        deltaRotation = new Matrix3x3d();
        covariance = new Matrix3x3d();
        processNoise = new Matrix3x3d();
        gyroNoise = new Matrix3x3d();
        accelNoise = new Matrix3x3d();
        innovationCovariance = new Matrix3x3d();
        measurementJacobian = new Matrix3x3d();
        kalmanGain = new Matrix3x3d();

        gravity = new Vector3d();
        accel = new Vector3d();
        predictedGravity = new Vector3d();
        gyroVector = new Vector3d();
        gravityBias = new Vector3d();
        referenceGravity = new Vector3d();
        upAxis = new Vector3d();

        lastGyro = new float[3];

        initialized = false;
        stable = false;
        // reset supplies the identity orientation, the starting covariance and the noise levels,
        // so the filter has defined values before the first sample.
        reset();
    }

    public void setCallback(OrientationCallback callback) {
        this.callback = callback;
    }

    public void reset() {
        gyroTimestamp = 0;
        accelTimestamp = 0;
        lastUpdateTime = 0;

        orientation.setIdentity();
        deltaRotation.setIdentity();

        covariance.setZero();
        // A diagonal of 25 expresses large initial uncertainty; the process noise of 1 is later
        // scaled by dT squared per gyroscope step.
        covariance.setSameDiagonal(25.0);

        processNoise.setZero();
        processNoise.setSameDiagonal(1.0);

        gyroNoise.setZero();
        gyroNoise.setSameDiagonal(0.25 * 0.25);

        accelNoise.setZero();
        accelNoise.setSameDiagonal(0.75 * 0.75);

        innovationCovariance.setZero();
        measurementJacobian.setZero();
        kalmanGain.setZero();

        gravity.setZero();
        accel.setZero();
        predictedGravity.setZero();
        gyroVector.setZero();
        gravityBias.setZero();

        // The reference gravity lies along +z with magnitude 9.81. The orientation maps it to the
        // predicted gravity that is compared against the accelerometer.
        referenceGravity.set(0.0, 0.0, 9.81);
        upAxis.set(0.0, 1.0, 0.0);
    }

    private Vector3d angleVec = new Vector3d();
    private Matrix3x3d tmpMat1 = new Matrix3x3d();
    private Matrix3x3d tmpMat2 = new Matrix3x3d();

    /**
     * Extrapolates t seconds ahead from the last gyroscope rate without changing the orientation.
     * For example, a rate of 1 rad/s about x with t = 0.02 gives the rotation vector (-0.02, 0,
     * 0). The returned array is the shared glMatrix, so the next call overwrites it.
     */
    public synchronized double[] predictRotation(double t) {
        angleVec.set(lastGyro[0] * -t, lastGyro[1] * -t, lastGyro[2] * -t);
        So3Util.sO3FromMu(angleVec, tmpMat1);
        Matrix3x3d.mult(tmpMat1, orientation, tmpMat2);
        return toGlMatrix(tmpMat2);
    }

    private Matrix3x3d deltaRot = new Matrix3x3d();
    private Matrix3x3d updatedOrientation = new Matrix3x3d();

    /**
     * Writes the 3x3 matrix into the upper-left block of a column-major 4x4 array, putting element
     * (i, j) at index i + 4j. The translation and bottom row are set to zero and the corner to 1.
     */
    private double[] toGlMatrix(Matrix3x3d m) {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                glMatrix[i + j * 4] = m.get(i, j);
            }
        }
        glMatrix[11] = 0.0;
        glMatrix[7] = 0.0;
        glMatrix[3] = 0.0;
        glMatrix[15] = 1.0;
        glMatrix[14] = 0.0;
        glMatrix[13] = 0.0;
        glMatrix[12] = 0.0;
        return glMatrix;
    }

    public synchronized void onGyroscope(float[] gyro, long timestamp) {
        if (gyroTimestamp != 0) {
            // The interval is converted from nanoseconds to seconds; for example, 5,000,000 ns
            // becomes 0.005 s.
            float dT = (timestamp - gyroTimestamp) * 1.0e-9f;
            // too long gaps are replaced by the averaged sample interval
            if (dT > 0.04f) {
                // Before the average is stable, a fixed 0.01 s is used. Long gaps are never folded
                // into the average, so one pause cannot skew it.
                if (stable) {
                    dT = averageDt;
                } else {
                    dT = 0.01f;
                }
            } else {
                updateAverageDt(dT);
            }
            // The rotation vector is the rate times the interval with its sign flipped, the same
            // convention predictRotation uses.
            gyroVector.set(gyro[0] * -dT, gyro[1] * -dT, gyro[2] * -dT);

            // The exponential map turns the vector into a rotation matrix, which is
            // left-multiplied onto the orientation.
            So3Util.sO3FromMu(gyroVector, deltaRotation);
            updatedOrientation.set(orientation);
            Matrix3x3d.mult(deltaRotation, orientation, updatedOrientation);
            orientation.set(updatedOrientation);

            // This must follow the orientation update because it reads deltaRotation; it also
            // resets deltaRotation to identity.
            updateCovariance();

            // The added noise grows with dT squared; for example, dT = 0.01 adds 0.0001 to each
            // diagonal entry.
            scaledNoise.set(processNoise);
            scaledNoise.scale(dT * dT);
            covariance.plusEquals(scaledNoise);
        }
        gyroTimestamp = timestamp;
        lastGyro[0] = gyro[0];
        lastGyro[1] = gyro[1];
        lastGyro[2] = gyro[2];
    }

    /**
     * values is the raw acceleration that feeds the filter, while G is used only for the angle
     * reported to the callback, so G must be non-null whenever a callback is set.
     */
    public synchronized void onAccelerometer(float[] values, long timestamp, float[] G) {
        accel.set(values[0], values[1], values[2]);
        if (accelTimestamp != 0) {
            if (callback != null) {
                float xg = -G[0];
                float yg = -G[1];
                float zg = -G[2];

                // only report when the device is not held too flat
                if (4.0f * (xg * xg + yg * yg) >= zg * zg) {
                    // For example, G = (-9.81, 0, 0) gives atan2(0, 9.81) = 0, so the report is
                    // 90. G = (0, -9.81, 0) gives -90 degrees, so the report is 180. The factor
                    // converts radians to degrees.
                    float xyMag = (float) Math.atan2(-yg, xg);
                    int possibleOrientation = 90 - Math.round(xyMag * 57.29578f);
                    // Wraps the result into 0..359; for example, an atan2 of 180 degrees gives 90
                    // - 180 = -90, which becomes 270.
                    while (possibleOrientation >= 360) {
                        possibleOrientation -= 360;
                    }
                    while (possibleOrientation < 0) {
                        possibleOrientation += 360;
                    }
                    callback.onOrientationUpdate(possibleOrientation);
                }
            }

            // The innovation is the rotation vector that carries the predicted gravity onto the
            // measured acceleration.
            computeRotationVector(orientation, gravity);
            // numeric jacobian of the measurement
            for (int i = 0; i < 3; i++) {
                tmpVec1.setZero();
                // Each column perturbs the orientation by 1e-7 rad about axis i. The change in
                // innovation is then multiplied by 1e7, which is the same as dividing by the step
                // size.
                tmpVec1.setComponent(i, 0.0000001);
                So3Util.sO3FromMu(tmpVec1, perturbRot);
                Matrix3x3d.mult(perturbRot, orientation, perturbedRot);
                computeRotationVector(perturbedRot, perturbedGravity);
                Vector3d.sub(gravity, perturbedGravity, gravityDiff);
                gravityDiff.scale(10000000.0);
                measurementJacobian.setColumn(i, gravityDiff);
            }
            // kalman gain and covariance update
            measurementJacobian.transpose(tmpMat3);
            // These steps build the innovation covariance S = H P Hᵀ + R, invert it, and form the
            // gain K = P Hᵀ S⁻¹.
            Matrix3x3d.mult(covariance, tmpMat3, tmpMat4);
            Matrix3x3d.mult(measurementJacobian, tmpMat4, tmpMat5);
            Matrix3x3d.add(tmpMat5, accelNoise, innovationCovariance);
            innovationCovariance.invert(tmpMat3);
            measurementJacobian.transpose(tmpMat4);
            Matrix3x3d.mult(tmpMat4, tmpMat3, tmpMat5);
            Matrix3x3d.mult(covariance, tmpMat5, kalmanGain);

            // The correction is the gain times the innovation, and the covariance becomes (I - K
            // H) P.
            Matrix3x3d.mult(kalmanGain, gravity, gravityBias);
            Matrix3x3d.mult(kalmanGain, measurementJacobian, tmpMat3);
            tmpMat4.setIdentity();
            tmpMat4.minusEquals(tmpMat3);
            Matrix3x3d.mult(tmpMat4, covariance, tmpMat3);
            covariance.set(tmpMat3);

            So3Util.sO3FromMu(gravityBias, deltaRotation);
            Matrix3x3d.mult(deltaRotation, orientation, orientation);
            // The covariance is rotated by the correction just applied, and deltaRotation is reset
            // to identity.
            updateCovariance();
        } else {
            // On the first sample, the orientation is set to the rotation that takes the reference
            // gravity onto the measured acceleration, with no filtering.
            So3Util.sO3FromTwoVec(referenceGravity, accel, orientation);
            if (callback != null) {
                float xg2 = -G[0];
                float yg2 = -G[1];
                float zg2 = -G[2];

                if (4.0f * (xg2 * xg2 + yg2 * yg2) >= zg2 * zg2) {
                    float xyMag = (float) Math.atan2(-yg2, xg2);

                    int initialOrientation = 90 - Math.round(xyMag * 57.29578f);
                    while (initialOrientation >= 360) {
                        initialOrientation -= 360;
                    }
                    while (initialOrientation < 0) {
                        initialOrientation += 360;
                    }
                    callback.onInitialOrientation(initialOrientation);
                } else {
                    Log.e("OrientationEKFNew", "orientation -1");
                    // -1 signals that the tilt test failed, meaning the device is too flat to pick
                    // an angle.
                    callback.onInitialOrientation(-1);
                }
            }
        }
        // A non-zero timestamp sends every later sample into the filter-update branch.
        accelTimestamp = timestamp;
    }

    /**
     * The first interval seeds the average, and later intervals blend in with weights of 0.95 and
     * about 0.05. For example, an average of 0.01 and a dT of 0.02 give 0.0105. The average
     * becomes stable after more than ten samples.
     */
    private void updateAverageDt(float dT) {
        if (!initialized) {
            averageDt = dT;
            sampleCount = 1;
            initialized = true;
        } else {
            averageDt = averageDt * 0.95f + 0.050000012f * dT;
            sampleCount++;
            if (sampleCount > 10.0f) {
                stable = true;
            }
        }
    }

    /**
     * Propagates the covariance as ΔR P ΔRᵀ and then clears ΔR.
     */
    private void updateCovariance() {
        deltaRotation.transpose(transposeTmp);
        Matrix3x3d.mult(covariance, transposeTmp, tmpMat11);
        Matrix3x3d.mult(deltaRotation, tmpMat11, covariance);
        deltaRotation.setIdentity();
    }

    /**
     * Rotates the reference gravity by the given matrix and returns the rotation vector from that
     * prediction to the current accel sample.
     */
    private void computeRotationVector(Matrix3x3d param, Vector3d result) {
        Matrix3x3d.mult(param, referenceGravity, predictedGravity);
        So3Util.sO3FromTwoVec(predictedGravity, accel, tmpMat12);
        So3Util.muFromSO3(tmpMat12, result);
    }

    private Vector3d perturbedGravity = new Vector3d();
    private Vector3d gravityDiff = new Vector3d();
    private Vector3d tmpVec1 = new Vector3d();
    private Vector3d tmpVec2 = new Vector3d();
    private Vector3d tmpVec3 = new Vector3d();
    private Vector3d tmpVec4 = new Vector3d();
    private Vector3d tmpVec5 = new Vector3d();
    private Vector3d tmpVec6 = new Vector3d();
    private Matrix3x3d perturbRot = new Matrix3x3d();
    private Matrix3x3d perturbedRot = new Matrix3x3d();
    private Matrix3x3d tmpMat3 = new Matrix3x3d();
    private Matrix3x3d tmpMat4 = new Matrix3x3d();
    private Matrix3x3d tmpMat5 = new Matrix3x3d();
    private Matrix3x3d tmpMat6 = new Matrix3x3d();
    private Matrix3x3d tmpMat7 = new Matrix3x3d();
    private Matrix3x3d tmpMat8 = new Matrix3x3d();
    private Matrix3x3d tmpMat9 = new Matrix3x3d();
    private Matrix3x3d tmpMat10 = new Matrix3x3d();
    private Matrix3x3d transposeTmp = new Matrix3x3d();
    private Matrix3x3d tmpMat11 = new Matrix3x3d();
    private Matrix3x3d tmpMat12 = new Matrix3x3d();
    private Matrix3x3d tmpMat13 = new Matrix3x3d();

    private Matrix3x3d scaledNoise = new Matrix3x3d();
}
