// Stand-in for the native exporter's input clip (arvmedia.exporter.FileClip).
package com.melsatra.arvmedia.exporter;

/** A range [mStartMs, mEndMs) of one file (two for a dual stream), with optional time scales. */
public class FileClip {
    private String[] mUrl;
    private long mStartMs;
    private long mEndMs;
    private TimeScale[] mTimeScales;

    public String[] getmUrl() {
        return mUrl;
    }

    public void setmUrl(String[] mUrl) {
        this.mUrl = mUrl;
    }

    public long getmStartMs() {
        return mStartMs;
    }

    public void setmStartMs(long mStartMs) {
        this.mStartMs = mStartMs;
    }

    public long getmEndMs() {
        return mEndMs;
    }

    public void setmEndMs(long mEndMs) {
        this.mEndMs = mEndMs;
    }

    public TimeScale[] getmTimeScales() {
        return mTimeScales;
    }

    public void setmTimeScales(TimeScale[] mTimeScales) {
        this.mTimeScales = mTimeScales;
    }

    /** Source time in [startTimeMs, endTimeMs) lasts factor times as long in the output. */
    public static class TimeScale {
        private long startTimeMs;
        private long endTimeMs;
        private double factor;

        public long getStartTimeMs() {
            return startTimeMs;
        }

        public void setStartTimeMs(long startTimeMs) {
            this.startTimeMs = startTimeMs;
        }

        public long getEndTimeMs() {
            return endTimeMs;
        }

        public void setEndTimeMs(long endTimeMs) {
            this.endTimeMs = endTimeMs;
        }

        public double getFactor() {
            return factor;
        }

        public void setFactor(double factor) {
            this.factor = factor;
        }
    }
}
