/*
 * Wraps a native media previewer. Each public method forwards straight to a private native method,
 * adding only default arguments. Native code reports progress by calling the private onNative
 * methods, which log and pass the event to one stored Callback. The static block loads the shared
 * libraries once, when the class is initialized, so they are in place before the constructor's
 * nativeInit runs. The setDataSource overloads all lead into one four-argument native call,
 * filling in a secondary volume and hardware acceleration when the caller leaves them out.
 */
package com.melsatra.arvmedia.previewer;

import android.util.Log;
import android.view.Surface;

import com.melsatra.arvmedia.MediaItem;

public class MediaPreviewer {

    private static final String TAG = "MediaPreviewer";

    static {
        // Libraries load in the listed order, with mediapreviewer last; if one cannot be found, an
        // UnsatisfiedLinkError is thrown and the class fails to initialize.
        System.loadLibrary("c++_shared");
        System.loadLibrary("event");
        System.loadLibrary("arypto");
        System.loadLibrary("asl");
        System.loadLibrary("turbojpeg");
        System.loadLibrary("insbase");
        System.loadLibrary("arffmpeg");
        System.loadLibrary("mediapreviewer");
    }

    public interface Callback {

        void onPrepared();

        void onSeekComplete(long time);

        void onCompletion();

        void onError(int err);
    }

    /**
     * Only one listener is kept, and the onNative methods skip delivery while it is null.
     */
    private Callback mCallback;
    private Surface mSurface;

    /**
     * No Java code in this class reads or writes this field.
     */
    private long mNativeInstance; // handle to the native instance

    public MediaPreviewer() {
        // Runs from the constructor, so native setup happens once per Java object, before any
        // other method can be called on it.
        nativeInit();
    }

    public void initGLContext(boolean yuvOes, boolean vrMode) {
        nativeInitGlContext(yuvOes, vrMode);
    }

    public void prepare() {
        // Prepares from 0 milliseconds.
        prepare(0);
    }

    public void prepare(long startMillis) {
        nativePrepare(startMillis);
    }

    public void start() {
        nativeStart();
    }

    public void seekTo(long startMillis) {
        nativeSeekTo(startMillis);
    }

    public void pause() {
        nativePause();
    }

    public void stop() {
        nativeStop();
    }

    public void release() {
        nativeRelease();
    }

    public long getDuration() {
        return nativeGetDuration();
    }

    public void setPlaySpeed(double speed) {
        nativeSetPlaySpeed(speed);
    }


    public void setVolume(double volume) {
        nativeSetVolume(volume);
    }

    public double getVolume() {
        return nativeGetVolume();
    }

    public void setDataSource(MediaItem[] items) {
        setDataSource(items, null);
    }

    public void setDataSource(MediaItem[] items, MediaItem[] secItems) {
        // The secondary volume depends only on whether a secondary list is given: null gives 0,
        // and any array, even an empty one, gives 1.
        setDataSource(items, secItems, secItems == null ? 0 : 1);
    }

    public void setDataSource(MediaItem[] items, MediaItem[] secItems, float secVolume) {
        // Hardware acceleration is on unless the four-argument overload is called with false.
        setDataSource(items, secItems, secVolume, true);
    }

    public void setDataSource(MediaItem[] items, MediaItem[] secItems, float secVolume, boolean hwaccel) {
        nativeSetDataSource(items, secItems, secVolume, hwaccel);
    }

    public void setVideoTexture(VideoTexture vt) {
        nativeSetVideoTexture(vt);
    }

    public void setSecVideoTexture(VideoTexture vt) {
        // not supported; does nothing
    }

    public long convertMediaTimeToSrcTime(long mediaTimeMs) {
        return nativeConvertMediaTimeToSrcTime(mediaTimeMs);
    }

    public long convertSrcTimeToMediaTime(long srcTimeMs) {
        return nativeConvertSrcTimeToMediaTime(srcTimeMs);
    }

    public PlayPosition getCurrentPosition() {
        return nativeGetCurrentPos();
    }

    public void addCallback(Callback callback) {
        // Replaces rather than adds: after a second call, events go only to the newer callback.
        mCallback = callback;
        nativeAddCallback();
    }

    //for jni
    private void onNativePrepared() {
        Log.d(TAG, "onNativePrepared");
        // Events that arrive before addCallback, or while the callback is null, are logged and
        // then dropped without a NullPointerException.
        if (mCallback != null) {
            mCallback.onPrepared();
        }
    }

    private void onNativeSeekComplete(long time) {
        Log.d(TAG, "onNativeSeekComplete");
        if (mCallback != null) {
            mCallback.onSeekComplete(time);
        }
    }

    private void onNativeCompletion() {
        Log.d(TAG, "onNativeCompletion");
        if (mCallback != null) {
            mCallback.onCompletion();
        }
    }

    private void onNativeError(int err) {
        Log.d(TAG, "onNativeError");
        if (mCallback != null) {
            mCallback.onError(err);
        }
    }

    private native void nativeInit();

    private native void nativeInitGlContext(boolean yuvOes, boolean vrMode);

    private native void nativePrepare(long startMillis);

    private native void nativeStart();

    private native void nativeSeekTo(long startMillis);

    private native void nativePause();

    private native void nativeStop();

    private native void nativeRelease();

    private native long nativeGetDuration();

    private native void nativeSetPlaySpeed(double speed);

    private native void nativeSetVolume(double volume);

    private native double nativeGetVolume();

    private native void nativeSetDataSource(MediaItem[] items, MediaItem[] secItems, float secVolume, boolean hwaccel);

    private native void nativeSetVideoTexture(VideoTexture vt);

    private native long nativeConvertMediaTimeToSrcTime(long mediaTimeMs);

    private native long nativeConvertSrcTimeToMediaTime(long srcTimeMs);

    private native PlayPosition nativeGetCurrentPos();

    private native void nativeAddCallback();
}
