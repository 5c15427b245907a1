/*
 * Wraps a native rotation smoother that works from timestamps. Quaternions are fed in with their
 * timestamps, commit is a separate call, and smoothed rotations are read back for a chosen
 * timestamp into an array the caller supplies. The configuration setters and the feeding calls all
 * act on the one native instance created in the constructor. Libraries come from GyroStabilizer's
 * loader, and release, or finalize as a fallback, tears the instance down.
 */
package com.melsatra.algorithm;

public class FootageMotionFilterFIR {

    static {
        GyroStabilizer.NativeLibsLoader.load();
    }

    private static final String TAG = "FootageMotionFilterFIR";

    /**
     * Not touched by any Java code here; native methods of this object can access it through JNI.
     */
    private long mNativeInstance;
    private boolean mReleased;

    public FootageMotionFilterFIR() {
        nativeCreate(0);
    }

    public FootageMotionFilterFIR(int filterWinSize) {
        nativeCreate(filterWinSize);
    }

    public void setMinTimeStep(double minTimeStep) {
        nativeSetMinTimeStep(minTimeStep);
    }

    public void setFootageType(int footageType) {
        nativeSetFootageType(footageType);
    }

    public void feed(double[] srcQuatation, double timestamp) {
        nativeFeed(srcQuatation, timestamp);
    }

    public void commit() {
        nativeCommit();
    }

    /**
     * Returns nothing: native code writes the result into the passed quatation array, so the
     * caller supplies that array and reads it after the call.
     */
    public void getSmoothedRotation(double[] quatation, double timestamp) {
        nativeGetSmoothedRotation(quatation, timestamp);
    }

    public void setCentrVec(float[] centrVec) {
        nativeSetCentrVec(centrVec);
    }

    public void release() {
        nativeDestroy();
        mReleased = true;
    }

    @Override
    protected void finalize() throws Throwable {
        // Skips the call when release already ran, so an explicit release followed by garbage
        // collection does not call nativeDestroy a second time.
        if (!mReleased) {
            release();
        }
        super.finalize();
    }

    private native void nativeCreate(int filterWinSize);

    private native void nativeDestroy();

    private native void nativeSetMinTimeStep(double minTimeStep);

    private native void nativeSetFootageType(int footageType);

    private native void nativeFeed(double[] srcQuatation, double timestamp);

    private native void nativeCommit();

    private native void nativeGetSmoothedRotation(double[] quatation, double timestamp);

    private native void nativeSetCentrVec(float[] centrVec);
}
