/*
 * Drives a native gyroscope stabilizer. IMU readings go in one at a time as float or double
 * arrays, in blocks, in batches of GyroData, or backward, and predicted or smoothed orientations
 * come out for a timestamp as a matrix or quaternion written into caller arrays. The sensor model,
 * video mode and fusion filter are fixed at construction by the int codes listed as constants
 * here. Each method returning an int passes the native status back unchanged and logs any nonzero
 * value. The nested loader loads the shared native libraries once and is also used by the two
 * footage filter classes.
 */
package com.melsatra.algorithm;

import android.util.Log;

public class GyroStabilizer {

    private static final String TAG = "GyroStabilizer";

    static {
        NativeLibsLoader.load();
    }

    /**
     * Never assigned in Java; native methods of this object can reach it through JNI.
     */
    private long mNativeInstance;
    private boolean mReleased;

    /**
     * Holds one IMU sample and is passed as an array to the batch input. The setters store the
     * caller's array references, not copies, so changing an array after setting it also changes
     * the stored sample.
     */
    public static class GyroData {
        private double[] accel;
        private double[] gyro;
        private double timestamp;

        public double[] getAccel() {
            return accel;
        }

        public void setAccel(double[] accel) {
            this.accel = accel;
        }

        public double[] getGyro() {
            return gyro;
        }

        public void setGyro(double[] gyro) {
            this.gyro = gyro;
        }

        public double getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(double timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Codes for the videoMode constructor argument.
     */
    public static class VIDEOMODE {
        public static final int INS_120FPS = 0;
        public static final int INS_DEFAULT = 1;
    }

    /**
     * Defaults filterType to 1, which is FILTER_TYPE_INS_COMPLEMENT_FILTER in the constants below.
     */
    public GyroStabilizer(int gyroType, int videoMode) {
        nativeCreate(gyroType, videoMode, 1);
    }
    public GyroStabilizer(int gyroType, int videoMode, int filterType) {
        nativeCreate(gyroType, videoMode, filterType);
    }

    public void release() {
        nativeDestroy();
        mReleased = true;
    }

    @Override
    protected void finalize() throws Throwable {
        if (!mReleased) {
            release();
        }
        super.finalize();
    }

    /**
     * A status of 0 returns with no log. Any other value is logged at error level and still
     * returned, so callers decide how to react. Every other int-returning wrapper below follows
     * the same pattern.
     */
    public int inputGyroData(float[] gyro, float[] accel, double timestamp) {
        int ret = nativeInputGyroData(gyro, accel, timestamp);
        if (ret != 0) {
            Log.e(TAG, "failed input gyro data float : " + ret);
        }
        return ret;
    }

    public int inputGyroData(double[] gyro, double[] accel, double timestamp) {
        int ret = nativeInputGyroDataDouble(gyro, accel, timestamp);
        if (ret != 0) {
            Log.e(TAG, "failed input gyro data double : " + ret);
        }
        return ret;
    }

    /**
     * Sends one reading together with an end flag. endGyroDataBlock is a separate call that
     * returns its own status.
     */
    public int inputGyroDataBlock(double[] gyro, double[] accel, double timestamp, boolean end){
        int ret = nativeInputGyroDataDoubleBlock(gyro, accel, timestamp, end);
        if (ret != 0) {
            Log.e(TAG, "failed input gyro data block: " + ret);
        }
        return ret;
    }

    public int endGyroDataBlock() {
        int ret = nativeEndGyroDataBlock();
        if (ret != 0) {
            Log.e(TAG, "failed end gyro data block: " + ret);
        }
        return ret;
    }

    /**
     * Hands the whole array and the isLast flag to native code in one call, unlike the per-reading
     * inputs above.
     */
    public int inputGyroDataBatch(GyroData[] data, boolean isLast) {
        int ret = nativeInputGyroDataBatch(data, isLast);
        if (ret != 0) {
            Log.e(TAG, "failed inputGyroDataBatch " + ret);
        }
        return ret;
    }

    public int inputGyroDataBackward(double[] gyro, double[] accel, double timestamp) {
        int ret = nativeInputGyroDataBackwardDouble(gyro, accel, timestamp);
        if (ret != 0) {
            Log.e(TAG, "failed input gyro data backward: " + ret);
        }
        return ret;
    }

    /**
     * Returns no status, like setCacheSize and setAccelFilterWin, so nothing is logged for these
     * calls.
     */
    public void resetPreVisitIndex() {
        nativeResetPreVisitIndex();
    }

    public void setCacheSize(int size) {
        nativeSetCacheSize(size);
    }

    /**
     * native code fills predictedMat; the int only reports status.
     */
    public int getPredictedMatrix(double[] predictedMat, double timestamp) {
        int ret = nativeGetPredictedMatrix(predictedMat, timestamp);
        if (ret != 0) {
            Log.e(TAG, "failed get predicted matrix: " + ret);
        }
        return ret;
    }

    public int getSmoothedMatrix(double[] smoothedMat, double timestamp) {
        int ret = nativeGetSmoothedMatrix(smoothedMat, timestamp);
        if (ret != 0) {
            Log.e(TAG, "failed get smoothed matrix: " + ret);
        }
        return ret;
    }

    public int getSmoothedQuaternion(double[] quaternion, double timestamp) {
        int ret = nativeGetSmoothedQuaternion(quaternion, timestamp);
        if (ret != 0) {
            Log.e(TAG, "failed get smoothed quaternion: " + ret);
        }
        return ret;
    }

    public void setAccelFilterWin(int size) {
        nativeSetAccelFilterWinSize(size);
    }

    /**
     * Several names share a value: EVO_Z90 and INS_EVO_B2I are both 9, WEARABLE_Z90 and
     * WEARABLE_B2I are both 7, and ONE2 and ONEX are both 16. Each pair therefore passes the same
     * code to nativeCreate.
     */
    public static final int GYRO_TYPE_INS_NANO2_GYRO = 0;
    public static final int GYRO_TYPE_INS_NANO1_IPHONE = 1;
    public static final int GYRO_TYPE_INS_AIR_GYRO = 2;
    public static final int GYRO_TYPE_INS_PRO_GYRO = 3;
    public static final int GYRO_TYPE_INS_WEARABLE = 6;
    public static final int GYRO_TYPE_INS_EVO = 8;
    public static final int GYRO_TYPE_INS_EVO_Z90 = 9;
    public static final int GYRO_TYPE_INS_WEARABLE_Z90 = 7;
    public static final int GYRO_TYPE_INS_INS_EVO_B2I = 9;
    public static final int GYRO_TYPE_INS_WEARABLE_B2I = 7;
    public static final int GYRO_TYPE_INS_EVO_3D = 10;
    public static final int GYRO_TYPE_INS_NANO1_TEST = 15;
    public static final int GYRO_TYPE_INS_NANO2_TEST = 14;
    public static final int GYRO_TYPE_INS_ONE2 = 16;
    public static final int GYRO_TYPE_INS_ONEX = 16;
    public static final int INS_ONE2_TEST = 17;
    public static final int INS_ONE2_TEST0 = 19;
    public static final int INS_ONE2_TEST1 = 20;

    /**
     * Codes for the filterType constructor argument, numbered 0 to 9.
     */
    public static final int FILTER_TYPE_INS_MAHONY_FILTER = 0;
    public static final int FILTER_TYPE_INS_COMPLEMENT_FILTER = 1;
    public static final int FILTER_TYPE_INS_MADGWICK_FILTER = 2;
    public static final int FILTER_TYPE_INS_KALMAN_FILTER = 3;
    public static final int FILTER_TYPE_INS_CARDBOARD_EKF = 4;
    public static final int FILTER_TYPE_INS_MIXED_FILTER = 5;
    public static final int FILTER_TYPE_INS_AKF_FILTER = 6;
    public static final int FILTER_TYPE_INS_UKF_FILTER = 7;
    public static final int FILTER_TYPE_INS_BATCH_OPTIMIZE= 8;
    public static final int FILTER_TYPE_INS_BLOCK_OPTIMIZE= 9;

    private native void nativeSetAccelFilterWinSize(int size);

    private native void nativeCreate(int gyroType, int videoMode, int filterType);

    private native void nativeDestroy();

    private native void nativeSetCacheSize(int size);

    private native int nativeInputGyroData(float[] gyro, float[] accel, double timestamp);

    private native int nativeInputGyroDataDouble(double[] gyro, double[] accel, double timestamp);

    private native int nativeInputGyroDataDoubleBlock(double[] gyro, double[] accel, double timestamp, boolean end);

    private native int nativeInputGyroDataBackwardDouble(double[] gyro, double[] accel, double timestamp);

    private native void nativeResetPreVisitIndex();

    private native int nativeGetPredictedMatrix(double[] predictedMat, double timestamp);

    private native int nativeGetSmoothedMatrix(double[] smoothedMat, double timestamp);

    private native int nativeGetSmoothedQuaternion(double[] augernion, double timestamp);

    private native int nativeInputGyroDataBatch(GyroData[] gyroData, boolean isLast);

    private native int nativeEndGyroDataBlock();

    /**
     * GyroStabilizer and both footage filter classes share this loader, so whichever class
     * initializes first does the loading.
     */
    public static class NativeLibsLoader {

        private static boolean mLoaded;
        private static final Object mSyncObject = new Object();

        /**
         * The lock makes concurrent first calls load only once. mLoaded is set only after both
         * loads return, so if loadLibrary throws, the flag stays false and the next call tries
         * again.
         */
        public static void load() {
            synchronized (mSyncObject) {
                if (mLoaded) {
                    return;
                }
                Log.i(TAG,"load gyro native libs");
                // Loaded before gyrostabilizer so the shared C++ runtime is already present when
                // that library is linked.
                System.loadLibrary("c++_shared");
                System.loadLibrary("gyrostabilizer");
                mLoaded = true;
            }
        }
    }
}
