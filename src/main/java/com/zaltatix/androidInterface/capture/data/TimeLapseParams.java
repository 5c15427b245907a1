/*
 * Value object holding a time-lapse duration in seconds and a shot interval in milliseconds, with
 * equality defined over both fields.
 */
package com.zaltatix.androidInterface.capture.data;

public class TimeLapseParams {
    public int mDurationInS;
    public int mIntervalInMs;

    public TimeLapseParams(int durationInS, int IntervalInMs) {
        mDurationInS = durationInS;
        mIntervalInMs = IntervalInMs;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else {
            if (!(obj instanceof TimeLapseParams)) {
                return false;
            }

            TimeLapseParams timeLapseParams = (TimeLapseParams) obj;
            return mDurationInS == timeLapseParams.mDurationInS && mIntervalInMs == timeLapseParams.mIntervalInMs;
        }
    }

    /**
     * Agrees with equals: duration 10 and interval 500 hash to 31 * 10 + 500 = 810. The fields are
     * public and mutable, so changing one while the object is used as a hash key breaks lookup.
     */
    @Override
    public int hashCode() {
        return 31 * mDurationInS + mIntervalInMs;
    }

    @Override
    public String toString() {
        return "mDurationInS: " + mDurationInS + ", mIntervalInMs: " + mIntervalInMs;
    }
}
