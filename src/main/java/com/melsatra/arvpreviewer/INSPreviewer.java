/*
 * Exposes a native previewer almost entirely as public native methods, so its Java side holds no
 * playback logic. Native code is given one fixed MyCallback per instance. That relay passes each
 * event to whichever Callback addCallback stored last and drops events while none is set.
 * FrameInfo and MediaItem are plain holders with public fields that are passed across the native
 * boundary, and Align carries integer codes.
 */
package com.melsatra.arvpreviewer;

import android.view.Surface;

import com.melsatra.arplayer.ARPlayer;
import com.melsatra.arplayer.GlTarget;

public class INSPreviewer {

    static {
        // Runs the ARPlayer loader before this class's own libraries, and arvpreviewer is loaded
        // last.
        ARPlayer.NativeLibsLoader.load();
        System.loadLibrary("c++_shared");
        System.loadLibrary("event");
        System.loadLibrary("yuv");
        System.loadLibrary("arffmpeg");

        System.loadLibrary("arvpreviewer");
    }

    /**
     * Created once, along with the object, and this same relay is what native code receives on
     * every addCallback call.
     */
    private MyCallback mMyCallback = new MyCallback();
    private Callback mCallback;

    private long mNativeInstance;

    public native void init();

    public native void prepare();

    public native void start();

    public native void pause();

    public native void resume();

    public native void seekTo(long pts);

    public native void stop();

    public native void release();

    public native void setSurface(Surface surface);

    public native void setGlTarget(GlTarget target);

    public native void setEnableOST(boolean enable);

    public native void setEnableHwaccel(boolean enable);

    public native long getCurrentPosition();

    public native long getVideoDuration();

    public native long getDuration();

    public native long getAudioDuration();

    public native void setPlaybackSpeed(double speed);

    public native void setBGM(INSBGMControler bgmControler);

    public native void setMediaItems(MediaItem[] items);

    public native long getFrameInfo(FrameInfo frameInfo);

    public void addCallback(Callback callback) {
        // Only the Java-side target changes here: swapping callbacks reuses the same relay, and
        // passing null silences delivery.
        mCallback = callback;
        nativeAddCallback(mMyCallback);
    }

    private native void nativeAddCallback(Callback callback);

    public interface Callback {

        void onNewItem(int index);

        void onPrepared();

        void onPlaying();

        void onPaused();

        void onSeekComplete(long from);

        void onSeekIgnored(long from);

        void onCompletion();

        void onError(int err);
    }

    /**
     * Each method reads mCallback when the event arrives, so a later addCallback takes effect from
     * the next event onward.
     */
    private class MyCallback implements Callback {

        @Override
        public void onNewItem(int index) {
            if (mCallback != null) {
                mCallback.onNewItem(index);
            }
        }

        @Override
        public void onPrepared() {
            if (mCallback != null) {
                mCallback.onPrepared();
            }
        }

        @Override
        public void onPlaying() {
            if (mCallback != null) {
                mCallback.onPlaying();
            }
        }

        @Override
        public void onPaused() {
            if (mCallback != null) {
                mCallback.onPaused();
            }
        }

        @Override
        public void onSeekComplete(long from) {
            if (mCallback != null) {
                mCallback.onSeekComplete(from);
            }
        }

        @Override
        public void onSeekIgnored(long from) {
            if (mCallback != null) {
                mCallback.onSeekIgnored(from);
            }
        }

        @Override
        public void onCompletion() {
            if (mCallback != null) {
                mCallback.onCompletion();
            }
        }

        @Override
        public void onError(int err) {
            if (mCallback != null) {
                mCallback.onError(err);
            }
        }
    }

    /**
     * Holder with a single mutable field, handed to the native getFrameInfo call.
     */
    public static class FrameInfo {

        public long rawPts;
    }

    /**
     * Inside this class, the name MediaItem refers to this nested type, so setMediaItems takes
     * these records and not the ones in the arvmedia package.
     */
    public static class MediaItem {

        public enum Align {

            /**
             * getValue returns 1 for Video, 2 for Audio and 3 for Media.
             */
            Video(1), Audio(2), Media(3);

            ;

            private int value;

            Align(int v) {
                this.value = v;
            }

            public int getValue() {
                return this.value;
            }
        }

        public long startTime;
        public long endTime;
        public Align align;
        public String fileUrl;
    }
}
