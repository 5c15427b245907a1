/*
 * Drives a single native thumbnail export. The constructor hands a ThumbExportInfo to the native
 * side at once. setOutputInfo stores a timestamp and output URL, which start later passes to
 * nativeStart. cancel and release forward to native calls, and the mReleased flag limits
 * nativeRelease to at most one run per object.
 */
package com.melsatra.arvmedia.exporter;

import android.util.Log;

public class OneThumbExport extends OneExport {

    private final static String TAG = "OneThumbExport";

    static {
        NativeLibsLoader.load();
    }

    /**
     * Mutable settings holder read by nativeCreate, with source and target sizes, input URLs, a
     * texture filter and two flags.
     */
    public static class ThumbExportInfo {

        private int srcW;
        private int srcH;
        private int targetW;
        private int targetH;

        private String[] inputUrl;
        private TextureFilter textureFilter;

        private boolean enableX264Decoder;
        private boolean tailClear;

        public int getSrcW() {
            return srcW;
        }

        public void setSrcW(int srcW) {
            this.srcW = srcW;
        }

        public int getSrcH() {
            return srcH;
        }

        public void setSrcH(int srcH) {
            this.srcH = srcH;
        }

        public int getTargetW() {
            return targetW;
        }

        public void setTargetW(int targetW) {
            this.targetW = targetW;
        }

        public int getTargetH() {
            return targetH;
        }

        public void setTargetH(int targetH) {
            this.targetH = targetH;
        }

        public String[] getInputUrl() {
            return inputUrl;
        }

        public void setInputUrl(String[] inputUrl) {
            this.inputUrl = inputUrl;
        }

        public TextureFilter getTextureFilter() {
            return textureFilter;
        }

        public void setTextureFilter(TextureFilter textureFilter) {
            this.textureFilter = textureFilter;
        }

        public boolean isEnableX264Decoder() {
            return enableX264Decoder;
        }

        public void setEnableX264Decoder(boolean enableX264Decoder) {
            this.enableX264Decoder = enableX264Decoder;
        }

        public boolean isTailClear() {
            return tailClear;
        }

        public void setTailClear(boolean tailClear) {
            this.tailClear = tailClear;
        }
    }


    /**
     * These stay at 0 and null until setOutputInfo is called.
     */
    private int mTimestamp;
    private String mOutUrl;
    protected boolean mReleased;

    public OneThumbExport(ThumbExportInfo info) {
        nativeCreate(info);
    }

    public void setOutputInfo(int timestamp, String url) {
        mTimestamp = timestamp;
        mOutUrl = url;
    }

    /**
     * Reads the fields at call time, so setOutputInfo must come first for the export to use a
     * chosen timestamp and path.
     */
    @Override
    public void start() {
        nativeStart(mTimestamp, mOutUrl);
    }

    @Override
    public void cancel() {
        nativeCancel();
    }

    /**
     * The log line is written on every call, repeated ones included. Once mReleased is true, only
     * the native release is skipped.
     */
    @Override
    public void release() {
        Log.i(TAG, "release");
        if (mReleased) {
            return;
        }
        nativeRelease();
        mReleased = true;
    }

    @Override
    public long getEstimateSize() {
        return 0;
    }

    @Override
    public double getProgress() {
        return 0;
    }

    private native void nativeCreate(ThumbExportInfo exportInfo);

    private native void nativeStart(int timestamp, String outUrl);

    private native void nativeCancel();

    private native void nativeRelease();

}
