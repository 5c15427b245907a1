/*
 * Declares the Java side of a JNI bridge where every method is native. The setters pass input,
 * output, options, a texture filter, background music, media items, a time range or a timestamp to
 * the native strategy instance.
 */
package com.melsatra.arveditor.strategy;

import com.melsatra.arveditor.filter.TextureFilter;

public class NativeBridge {

    /**
     * Events the native side reports back. Strategy implements this interface and hands itself
     * over through addCallback.
     */
    public interface Callback {
        void onNativeError(int code);

        void onNativeEnd();

        void onNativeCanceled();

        void onNativeUpdate(int index);

        void onNativeProgress(double progress);
    }

    // handle to the native strategy instance, managed by native code
    private long mNativeStrategy;

    public native boolean create(int type);

    public native void addCallback(Callback callback);

    public native boolean execute();

    public native void terminate();

    public native void release();

    public native void setInput(String input);

    public native void setOutput(String output);

    public native void setOptions(String[] options);

    public native void setTextureFilter(TextureFilter textureFilter);

    public native void setBGM(StrategyExport.BGM bgm);

    public native void setMediaItems(StrategyExport.MediaItem[] mediaItems);

    public native void setTimeRange(long begin, long end);

    public native void setTimestamp(long timestamp);

}
