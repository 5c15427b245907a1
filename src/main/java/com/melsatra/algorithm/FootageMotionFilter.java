/*
 * Wraps a native motion filter that turns per-frame orientation input, given as a quaternion or a
 * matrix plus a frame index, into the filtered result returned as a new array by native code. One
 * native instance is created in the constructor and tuned through the setters. release frees that
 * instance, and finalize calls release only when it has not already been called. The native
 * libraries are loaded once through GyroStabilizer's loader before any native method runs.
 */
package com.melsatra.algorithm;

public class FootageMotionFilter {

    static {
        // Runs at class initialization so the native methods are linked before the first
        // constructor calls nativeCreate; without it those calls would throw UnsatisfiedLinkError.
        GyroStabilizer.NativeLibsLoader.load();
    }

    private static final String TAG = "FootageMotionFilterFIR";

    /**
     * No Java code in this class reads or writes this long; native methods of this object can
     * reach it through JNI.
     */
    private long mNativeInstance;
    private boolean mReleased;

    public FootageMotionFilter() {
        nativeCreate(0);
    }

    public FootageMotionFilter(int filterWinSize) {
        nativeCreate(filterWinSize);
    }

    public double[] getFootageMotionQuatation(double[] srcQuatation, int index) {
        return nativeGetFootageMotionQuatation(srcQuatation, index);
    }

    public double[] getFootageMotionMatrix(double[] srcMatrix, int index) {
        return nativeGetFootageMotionMatrix(srcMatrix, index);
    }

    public void setCentrVec(float[] centrVec) {
        nativeSetCentrVec(centrVec);
    }

    public void setSmoothFactor(float factor, float horizonFactor) {
        nativeSetSmoothFactor(factor, horizonFactor);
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

    private native void nativeCreate(int filterWinSize);

    private native void nativeDestroy();

    private native double[] nativeGetFootageMotionQuatation(double[] srcQuatation, int index);

    private native double[] nativeGetFootageMotionMatrix(double[] srcMatrix, int index);

    private native void nativeSetCentrVec(float[] centrVec);

    private native void nativeSetSmoothFactor(float factor, float horizonFactor);
}
