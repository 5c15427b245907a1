/*
 * Wraps a native image processor that is built in one of two ways and then fed frames as NV12,
 * I420 or RGBA buffers, each with a rotation and an index. The constructor used fixes mNewAPI.
 * That flag sends NV12 to one of two native entry points, and it lets I420 and RGBA reach native
 * code only on the newer path. The class loads its own set of native libraries through a nested
 * loader kept apart from GyroStabilizer's.
 */
package com.melsatra.algorithm;

import android.util.Log;

import java.nio.ByteBuffer;

public class TailClear {

    private static final String TAG = "OneTailClear";

    static {
        NativeLibsLoader.load();
    }

    private long mNativeInstance;
    private boolean mReleased;
    /**
     * Set once by each constructor, false for the five-argument form and true for the single-path
     * form; being final, it never changes afterwards.
     */
    private final boolean mNewAPI;

    public TailClear(int webpOutputQuality, int jpegOutputQuality, String rawPath, String bluredPath, String maskPath) {
        Log.i(TAG, "TailClear old");
        nativeCreate(webpOutputQuality, jpegOutputQuality, rawPath, bluredPath, maskPath);
        mNewAPI = false;
    }

    public TailClear(String soulExeFullName) {
        Log.i(TAG, "TailClear new");
        nativeCreate2(soulExeFullName);
        mNewAPI = true;
    }

    public void processNV12(ByteBuffer yBuffer, ByteBuffer uvBuffer, int rotation, int index) {
        if (mNewAPI) {
            nativeProcessNV12Type(yBuffer, uvBuffer, rotation, index);
        } else {
            nativeProcessNV12(yBuffer, uvBuffer, rotation, index);
        }
    }

    /**
     * With the older constructor this only logs an error and drops the frame; processRGBA behaves
     * the same way.
     */
    public void processI420(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, int rotation, int index) {
        if (mNewAPI) {
            nativeProcessI420(yBuffer, uBuffer, vBuffer, rotation, index);
        } else {
            Log.e(TAG, "old not support i420");
        }
    }

    public void processRGBA(ByteBuffer rgbaBuffer, int rotation, int index) {
        if (mNewAPI) {
            nativeProcessRGBA(rgbaBuffer, rotation, index);
        } else {
            Log.e(TAG, "old not support i420");
        }
    }

    /**
     * The flag is set before nativeRelease, so a later call, including the one from finalize,
     * returns early instead of releasing again.
     */
    public void release() {
        if (mReleased) {
            return;
        }
        mReleased = true;
        nativeRelease();
    }

    @Override
    protected void finalize() throws Throwable {
        if (!mReleased) {
            release();
        }
        super.finalize();
    }

    private native void nativeCreate(int outputQULAITY, int BkQuality, String rawImagePath, String blurImagePath, String maskPath);

    private native void nativeCreate2(String soulPath);

    private native void nativeProcessNV12(ByteBuffer yBuffer, ByteBuffer uvBuffer, int rotation, int index);

    private native void nativeProcessNV12Type(ByteBuffer yBuffer, ByteBuffer uvBuffer, int rotation, int index);

    private native void nativeProcessI420(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, int rotation, int index);

    private native void nativeProcessRGBA(ByteBuffer rgbaBuffer, int rotation, int index);

    private native void nativeRelease();

    public static class NativeLibsLoader {

        private static boolean mLoaded;
        private static final Object mSyncObject = new Object();

        /**
         * Uses the same load-once pattern as GyroStabilizer's loader but with its own flag and
         * lock, so the two loaders run independently. c++_shared is again loaded ahead of the
         * libraries that follow it.
         */
        public static void load() {
            synchronized (mSyncObject) {
                if (mLoaded) {
                    return;
                }
                System.loadLibrary("c++_shared");
                System.loadLibrary("apeg");
                System.loadLibrary("opencv_java3");
                System.loadLibrary("arblender");

                mLoaded = true;
            }
        }
    }
}
